/*
 * Carries a pixel rectangle as four ints, 16 bytes in all. Nothing checks the values, so a
 * negative width travels as it is.
 */
package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (IppRect) extends:IppStruct
/**
 * A rectangle in pixels.
 */
public class IppRect extends IppStruct {

  private int x_;
  private int y_;
  private int width_;
  private int height_;

  /**
   * Used by MessageHandler.allocate; all four ints stay 0 until unstuff fills them.
   */
  IppRect() {
  }

  public IppRect(int x, int y, int width, int height) {
    x_ = x;
    y_ = y;
    width_ = width;
    height_ = height;
  }

  public int x() {
    return x_;
  }

  public int y() {
    return y_;
  }

  public int width() {
    return width_;
  }

  public int height() {
    return height_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    out.writeInt(x_);
    out.writeInt(y_);
    out.writeInt(width_);
    out.writeInt(height_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    x_ = in.readInt();
    y_ = in.readInt();
    width_ = in.readInt();
    height_ = in.readInt();
  }
}
