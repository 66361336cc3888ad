/*
 * Carries a view id and three doubles; stuff and unstuff share the order view id, hue, lightness,
 * saturation, a fixed 28-byte body (4 + 3 × 8).
 */
package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (ReqImageOpHls) extends:OutMessage
/**
 * Shifts hue, lightness and saturation.
 */
public class ReqImageOpHls extends OutMessage {

  private int viewId_;
  private double hue_;
  private double lightness_;
  private double saturation_;

  ReqImageOpHls() {
  }

  public ReqImageOpHls(int clientId, int viewId, double hue, double lightness, double saturation, int tag) {
    super(clientId, tag);
    viewId_ = viewId;
    hue_ = hue;
    lightness_ = lightness;
    saturation_ = saturation;
  }

  public int viewId() {
    return viewId_;
  }

  public double hue() {
    return hue_;
  }

  public double lightness() {
    return lightness_;
  }

  public double saturation() {
    return saturation_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    out.writeInt(viewId_);
    out.writeDouble(hue_);
    out.writeDouble(lightness_);
    out.writeDouble(saturation_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    viewId_ = in.readInt();
    hue_ = in.readDouble();
    lightness_ = in.readDouble();
    saturation_ = in.readDouble();
  }
}
