/*
 * Carries a scale request for a view: separate x and y factors, a resample type, a prefilter value
 * and a flag for non-power-of-two interpolation. The constructor fills the fields after handing
 * the client id and tag to OutMessage. stuff writes them as two ints, three doubles and a boolean,
 * and unstuff reads them back in that same order.
 */
package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (ReqImageOpScaleWithPrefilter) extends:OutMessage
/**
 * Scales a view by x and y factors, with a prefilter for downsampling.
 */
public class ReqImageOpScaleWithPrefilter extends OutMessage {

  private int viewId_;
  private int resampleType_;
  private double xFactor_;
  private double yFactor_;
  private double prefilter_;
  private boolean interpolateNonPow2_;

  ReqImageOpScaleWithPrefilter() {
  }

  public ReqImageOpScaleWithPrefilter(int clientId, int viewId, int resampleType, double xFactor, double yFactor, double prefilter, boolean interpolateNonPow2, int tag) {
    super(clientId, tag);
    viewId_ = viewId;
    resampleType_ = resampleType;
    xFactor_ = xFactor;
    yFactor_ = yFactor;
    prefilter_ = prefilter;
    interpolateNonPow2_ = interpolateNonPow2;
  }

  public int viewId() {
    return viewId_;
  }

  public int resampleType() {
    return resampleType_;
  }

  public double xFactor() {
    return xFactor_;
  }

  public double yFactor() {
    return yFactor_;
  }

  public double prefilter() {
    return prefilter_;
  }

  public boolean interpolateNonPow2() {
    return interpolateNonPow2_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    // The int, int, double, double, double, boolean layout is the wire format; reordering these
    // writes without matching reads in unstuff would misread every later field.
    out.writeInt(viewId_);
    out.writeInt(resampleType_);
    out.writeDouble(xFactor_);
    out.writeDouble(yFactor_);
    out.writeDouble(prefilter_);
    out.writeBoolean(interpolateNonPow2_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    viewId_ = in.readInt();
    resampleType_ = in.readInt();
    xFactor_ = in.readDouble();
    yFactor_ = in.readDouble();
    prefilter_ = in.readDouble();
    interpolateNonPow2_ = in.readBoolean();
  }
}
