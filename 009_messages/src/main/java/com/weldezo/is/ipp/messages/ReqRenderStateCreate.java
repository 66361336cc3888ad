package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (ReqRenderStateCreate) extends:OutMessage
/**
 * Creates a render state over a vignette view, with the materials applied to objects and the
 * visibility of a previous render state when one is given (0 for none); nothing is selected.
 */
public class ReqRenderStateCreate extends OutMessage {

  private int viewId_;
  private int previousRenderStateId_;

  ReqRenderStateCreate() {
  }

  public ReqRenderStateCreate(int clientId, int viewId, int previousRenderStateId, int tag) {
    super(clientId, tag);
    viewId_ = viewId;
    previousRenderStateId_ = previousRenderStateId;
  }

  public int viewId() {
    return viewId_;
  }

  public int previousRenderStateId() {
    return previousRenderStateId_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    out.writeInt(viewId_);
    out.writeInt(previousRenderStateId_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    viewId_ = in.readInt();
    previousRenderStateId_ = in.readInt();
  }
}
