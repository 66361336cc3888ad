/*
 * Pairs a view id with a list of path names: stuff writes the id as a 4-byte int and then the
 * names through Ipp.StuffStrings, and unstuff reads them back in that order.
 */
package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (ReqImageNamedPathsBbox) extends:OutMessage
/**
 * Asks for the bounds of named clipping paths of a view's image.
 */
public class ReqImageNamedPathsBbox extends OutMessage {

  private int viewId_;
  /**
   * Stored as the caller's array, without a copy.
   */
  private String[] names_;

  ReqImageNamedPathsBbox() {
  }

  public ReqImageNamedPathsBbox(int clientId, int viewId, String[] names, int tag) {
    super(clientId, tag);
    viewId_ = viewId;
    names_ = names;
  }

  public int viewId() {
    return viewId_;
  }

  public String[] names() {
    return names_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    out.writeInt(viewId_);
    Ipp.StuffStrings(out, names_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    viewId_ = in.readInt();
    names_ = Ipp.UnstuffStrings(in);
  }
}
