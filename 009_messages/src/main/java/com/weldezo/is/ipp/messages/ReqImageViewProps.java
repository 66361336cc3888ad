package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (ReqImageViewProps) extends:OutMessage
/**
 * Asks for a view's properties: size, resolution, colour model and profile, alpha and what
 * its image embeds.
 */
public class ReqImageViewProps extends OutMessage {

  private int viewId_;

  ReqImageViewProps() {
  }

  public ReqImageViewProps(int clientId, int viewId, int tag) {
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
