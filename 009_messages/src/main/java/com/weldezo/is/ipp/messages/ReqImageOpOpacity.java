/*
 * Carries a view id and an opacity double as a 12-byte body, which stuff writes and unstuff reads
 * in that order.
 */
package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (ReqImageOpOpacity) extends:OutMessage
/**
 * Multiplies a view's alpha by an opacity of 0 to 1.
 */
public class ReqImageOpOpacity extends OutMessage {

  private int viewId_;
  /**
   * Sent as given; this class does not clamp it to the 0 to 1 range.
   */
  private double opacity_;

  ReqImageOpOpacity() {
  }

  public ReqImageOpOpacity(int clientId, int viewId, double opacity, int tag) {
    super(clientId, tag);
    viewId_ = viewId;
    opacity_ = opacity;
  }

  public int viewId() {
    return viewId_;
  }

  public double opacity() {
    return opacity_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    out.writeInt(viewId_);
    out.writeDouble(opacity_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    viewId_ = in.readInt();
    opacity_ = in.readDouble();
  }
}
