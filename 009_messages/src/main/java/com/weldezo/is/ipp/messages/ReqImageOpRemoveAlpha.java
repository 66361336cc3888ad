/*
 * Carries only a view id, which stuff writes as a 4-byte int and unstuff reads back, so the body
 * is always 4 bytes; the client id and tag go to the superclass constructor.
 */
package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (ReqImageOpRemoveAlpha) extends:OutMessage
/**
 * Makes a view opaque.
 */
public class ReqImageOpRemoveAlpha extends OutMessage {

  private int viewId_;

  ReqImageOpRemoveAlpha() {
  }

  public ReqImageOpRemoveAlpha(int clientId, int viewId, int tag) {
    super(clientId, tag);
    viewId_ = viewId;
  }

  public int viewId() {
    return viewId_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    out.writeInt(viewId_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    viewId_ = in.readInt();
  }
}
