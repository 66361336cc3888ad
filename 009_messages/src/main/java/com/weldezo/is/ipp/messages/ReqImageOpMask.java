/*
 * Carries a target view id, a mask view id, an offset and an invert flag; stuff writes them in
 * field order and unstuff reads them back the same way, as a fixed 25-byte body (4 + 4 + 8 + 8 +
 * 1).
 */
package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (ReqImageOpMask) extends:OutMessage
/**
 * Multiplies a view's alpha by the gray of another view (inverted or not) placed at x, y over it.
 */
public class ReqImageOpMask extends OutMessage {

  private int viewId_;
  /**
   * A second view id, sent next to the target's; the two ints are told apart only by their order
   * on the wire.
   */
  private int maskViewId_;
  private double x_;
  private double y_;
  private boolean invert_;

  ReqImageOpMask() {
  }

  public ReqImageOpMask(int clientId, int viewId, int maskViewId, double x, double y, boolean invert, int tag) {
    super(clientId, tag);
    viewId_ = viewId;
    maskViewId_ = maskViewId;
    x_ = x;
    y_ = y;
    invert_ = invert;
  }

  public int viewId() {
    return viewId_;
  }

  public int maskViewId() {
    return maskViewId_;
  }

  public double x() {
    return x_;
  }

  public double y() {
    return y_;
  }

  public boolean invert() {
    return invert_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    out.writeInt(viewId_);
    out.writeInt(maskViewId_);
    out.writeDouble(x_);
    out.writeDouble(y_);
    out.writeBoolean(invert_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    viewId_ = in.readInt();
    maskViewId_ = in.readInt();
    x_ = in.readDouble();
    y_ = in.readDouble();
    invert_ = in.readBoolean();
  }
}
