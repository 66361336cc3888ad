/*
 * Carries a view id and two doubles; stuff and unstuff share the order view id, brightness,
 * contrast, which gives a 20-byte body (4 + 8 + 8).
 */
package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (ReqImageOpBrightnessContrast) extends:OutMessage
/**
 * Changes brightness and contrast.
 */
public class ReqImageOpBrightnessContrast extends OutMessage {

  private int viewId_;
  private double brightness_;
  private double contrast_;

  ReqImageOpBrightnessContrast() {
  }

  public ReqImageOpBrightnessContrast(int clientId, int viewId, double brightness, double contrast, int tag) {
    super(clientId, tag);
    viewId_ = viewId;
    brightness_ = brightness;
    contrast_ = contrast;
  }

  public int viewId() {
    return viewId_;
  }

  public double brightness() {
    return brightness_;
  }

  public double contrast() {
    return contrast_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    out.writeInt(viewId_);
    out.writeDouble(brightness_);
    out.writeDouble(contrast_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    viewId_ = in.readInt();
    brightness_ = in.readDouble();
    contrast_ = in.readDouble();
  }
}
