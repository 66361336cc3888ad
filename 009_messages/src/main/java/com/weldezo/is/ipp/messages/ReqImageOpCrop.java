/*
 * Carries a view id, a rectangle, a fill pixel and a sub-pixel flag; stuff writes them in field
 * order and unstuff reads them back in the same order.
 */
package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (ReqImageOpCrop) extends:OutMessage
/**
 * Crops a view to a rectangle of its pixels; the parts of the rectangle outside the view
 * are filled with a colour, so it also extends.
 */
public class ReqImageOpCrop extends OutMessage {

  private int viewId_;
  /**
   * The rectangle is kept as doubles, so fractional bounds such as x = 10.5 and width = 99.25 are
   * sent unrounded.
   */
  private double x_;
  private double y_;
  private double width_;
  private double height_;
  private IppPixel fill_;
  private boolean subPixel_;

  ReqImageOpCrop() {
  }

  public ReqImageOpCrop(int clientId, int viewId, double x, double y, double width, double height, IppPixel fill, boolean subPixel, int tag) {
    super(clientId, tag);
    viewId_ = viewId;
    x_ = x;
    y_ = y;
    width_ = width;
    height_ = height;
    fill_ = fill;
    subPixel_ = subPixel;
  }

  public int viewId() {
    return viewId_;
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

  public IppPixel fill() {
    return fill_;
  }

  public boolean subPixel() {
    return subPixel_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    out.writeInt(viewId_);
    out.writeDouble(x_);
    out.writeDouble(y_);
    out.writeDouble(width_);
    out.writeDouble(height_);
    Ipp.StuffObject(out, fill_);
    out.writeBoolean(subPixel_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    viewId_ = in.readInt();
    x_ = in.readDouble();
    y_ = in.readDouble();
    width_ = in.readDouble();
    height_ = in.readDouble();
    fill_ = Ipp.UnstuffObject(in, IppPixel.class);
    subPixel_ = in.readBoolean();
  }
}
