package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (ReqImageViewCopy) extends:OutMessage
/**
 * Opens a new view of a copy of a view's current state; answered by ResImageViewCreate.
 */
public class ReqImageViewCopy extends OutMessage {

  private int viewId_;

  ReqImageViewCopy() {
  }

  public ReqImageViewCopy(int clientId, int viewId, int tag) {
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
