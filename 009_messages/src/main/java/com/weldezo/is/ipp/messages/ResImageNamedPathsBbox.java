/*
 * Holds a bounding box as four doubles, which stuff writes and unstuff reads in the same fixed
 * order: x, y, width, height.
 */
package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (ResImageNamedPathsBbox) extends:InMessage
/**
 * The reply to ReqImageNamedPathsBbox, in pixels of the view.
 */
public class ResImageNamedPathsBbox extends InMessage {

  private double x_;
  private double y_;
  private double width_;
  private double height_;

  /**
   * All four fields stay at 0.0 until unstuff reads them.
   */
  ResImageNamedPathsBbox() {
  }

  public ResImageNamedPathsBbox(int clientId, double x, double y, double width, double height, int tag) {
    super(clientId, tag);
    x_ = x;
    y_ = y;
    width_ = width;
    height_ = height;
  }

  public double x() {
    return x_;
  }

  public double y() {
    return y_;
  }

  public double width() {
    return width_;
  }

  public double height() {
    return height_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    // Each writeDouble takes eight bytes, so the body is 32 bytes. Nothing in the stream marks
    // which value is which, so unstuff must read in exactly this order or the fields swap.
    out.writeDouble(x_);
    out.writeDouble(y_);
    out.writeDouble(width_);
    out.writeDouble(height_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    x_ = in.readDouble();
    y_ = in.readDouble();
    width_ = in.readDouble();
    height_ = in.readDouble();
  }
}
