package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (IppImageRectAddr) extends:IppStruct
/**
 * A rectangle of a view's output pixels and its scale, the source pixels per output pixel.
 */
public class IppImageRectAddr extends IppStruct {

  private IppRect rect_;
  private double scale_;

  IppImageRectAddr() {
  }

  public IppImageRectAddr(IppRect rect, double scale) {
    rect_ = rect;
    scale_ = scale;
  }

  public IppRect rect() {
    return rect_;
  }

  public double scale() {
    return scale_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    Ipp.StuffObject(out, rect_);
    out.writeDouble(scale_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    rect_ = Ipp.UnstuffObject(in, IppRect.class);
    scale_ = in.readDouble();
  }
}
