/*
 * Carries a rotate request as an OutMessage: the constructor hands the client id and tag to the
 * superclass and stores the view, fill pixel, angle and resample type, and stuff and unstuff move
 * those four fields through the stream in one fixed order.
 */
package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (ReqImageOpRotate) extends:OutMessage
/**
 * Rotates a view by an angle in degrees, filling the corners with a colour.
 */
public class ReqImageOpRotate extends OutMessage {

  private int viewId_;
  private IppPixel fill_;
  /**
   * Degrees, per the class comment; sent as an eight-byte double.
   */
  private double angle_;
  private int resampleType_;

  ReqImageOpRotate() {
  }

  public ReqImageOpRotate(int clientId, int viewId, IppPixel fill, double angle, int resampleType, int tag) {
    super(clientId, tag);
    viewId_ = viewId;
    fill_ = fill;
    angle_ = angle;
    resampleType_ = resampleType;
  }

  public int viewId() {
    return viewId_;
  }

  public IppPixel fill() {
    return fill_;
  }

  public double angle() {
    return angle_;
  }

  public int resampleType() {
    return resampleType_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    // Field order here must match unstuff exactly: int, object, double, int.
    out.writeInt(viewId_);
    Ipp.StuffObject(out, fill_);
    out.writeDouble(angle_);
    out.writeInt(resampleType_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    viewId_ = in.readInt();
    fill_ = Ipp.UnstuffObject(in, IppPixel.class);
    angle_ = in.readDouble();
    resampleType_ = in.readInt();
  }
}
