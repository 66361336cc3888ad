/*
 * Carries a target view id, a source view id, an offset, an order code and a blend mode code;
 * stuff writes them in field order and unstuff reads them back the same way, as a fixed 32-byte
 * body (4 + 4 + 8 + 8 + 4 + 4).
 */
package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (ReqImageOpMerge) extends:OutMessage
/**
 * Merges the current state of another view over or under a view, at x, y of the view, with
 * a blend mode.
 */
public class ReqImageOpMerge extends OutMessage {

  private int viewId_;
  private int sourceViewId_;
  private double x_;
  private double y_;
  /**
   * An int code for over or under; its values are not defined in this class.
   */
  private int order_;
  private int blendMode_;

  ReqImageOpMerge() {
  }

  public ReqImageOpMerge(int clientId, int viewId, int sourceViewId, double x, double y, int order, int blendMode, int tag) {
    super(clientId, tag);
    viewId_ = viewId;
    sourceViewId_ = sourceViewId;
    x_ = x;
    y_ = y;
    order_ = order;
    blendMode_ = blendMode;
  }

  public int viewId() {
    return viewId_;
  }

  public int sourceViewId() {
    return sourceViewId_;
  }

  public double x() {
    return x_;
  }

  public double y() {
    return y_;
  }

  public int order() {
    return order_;
  }

  public int blendMode() {
    return blendMode_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    out.writeInt(viewId_);
    out.writeInt(sourceViewId_);
    out.writeDouble(x_);
    out.writeDouble(y_);
    out.writeInt(order_);
    out.writeInt(blendMode_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    viewId_ = in.readInt();
    sourceViewId_ = in.readInt();
    x_ = in.readDouble();
    y_ = in.readDouble();
    order_ = in.readInt();
    blendMode_ = in.readInt();
  }
}
