/*
 * Carries a view id and an int component code, which stuff writes and unstuff reads in that order
 * as an 8-byte body.
 */
package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (ReqImageOpInvert) extends:OutMessage
/**
 * Inverts the components of a view that the component code (CompEnum order) names.
 */
public class ReqImageOpInvert extends OutMessage {

  private int viewId_;
  /**
   * Stored and sent as given, with no range check in this class.
   */
  private int component_;

  ReqImageOpInvert() {
  }

  public ReqImageOpInvert(int clientId, int viewId, int component, int tag) {
    super(clientId, tag);
    viewId_ = viewId;
    component_ = component;
  }

  public int viewId() {
    return viewId_;
  }

  public int component() {
    return component_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    out.writeInt(viewId_);
    out.writeInt(component_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    viewId_ = in.readInt();
    component_ = in.readInt();
  }
}
