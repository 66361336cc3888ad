/*
 * Carries only a view id: stuff writes it as a 4-byte int and unstuff reads it back, so the body
 * is always 4 bytes; the package-private constructor leaves it 0 until unstuff sets it.
 */
package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (ReqImageOpExtractAlpha) extends:OutMessage
/**
 * Replaces a view by its alpha, as gray.
 */
public class ReqImageOpExtractAlpha extends OutMessage {

  private int viewId_;

  ReqImageOpExtractAlpha() {
  }

  public ReqImageOpExtractAlpha(int clientId, int viewId, int tag) {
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
