package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (ReqImageContentBbox) extends:OutMessage
/**
 * Asks for the bounds of a view's pixels that are not clear; answered by
 * ResImageNamedPathsBbox.
 */
public class ReqImageContentBbox extends OutMessage {

  private int viewId_;

  ReqImageContentBbox() {
  }

  public ReqImageContentBbox(int clientId, int viewId, int tag) {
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
