/*
 * Carries an unsharp-mask request: an amount, a radius in pixels and a threshold from 0 to 1, plus
 * flags for lightness-only sharpening and for keeping the effect the same at all scales. stuff
 * writes an int, three doubles and two booleans, and unstuff reads them back in that order.
 */
package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (ReqImageOpUnsharpMask) extends:OutMessage
/**
 * Unsharp mask: amount, radius in pixels, threshold from 0 to 1.
 */
public class ReqImageOpUnsharpMask extends OutMessage {

  private int viewId_;
  private double amount_;
  private double radius_;
  /**
   * The 0 to 1 range is not enforced here; the value is sent as given.
   */
  private double threshold_;
  private boolean lightnessOnly_;
  private boolean sameAtAllScales_;

  ReqImageOpUnsharpMask() {
  }

  public ReqImageOpUnsharpMask(int clientId, int viewId, double amount, double radius, double threshold, boolean lightnessOnly, boolean sameAtAllScales, int tag) {
    super(clientId, tag);
    viewId_ = viewId;
    amount_ = amount;
    radius_ = radius;
    threshold_ = threshold;
    lightnessOnly_ = lightnessOnly;
    sameAtAllScales_ = sameAtAllScales;
  }

  public int viewId() {
    return viewId_;
  }

  public double amount() {
    return amount_;
  }

  public double radius() {
    return radius_;
  }

  public double threshold() {
    return threshold_;
  }

  public boolean lightnessOnly() {
    return lightnessOnly_;
  }

  public boolean sameAtAllScales() {
    return sameAtAllScales_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    out.writeInt(viewId_);
    out.writeDouble(amount_);
    out.writeDouble(radius_);
    out.writeDouble(threshold_);
    // The two booleans come last and in this order; swapping them here or in unstuff would
    // exchange their meanings without any error.
    out.writeBoolean(lightnessOnly_);
    out.writeBoolean(sameAtAllScales_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    viewId_ = in.readInt();
    amount_ = in.readDouble();
    radius_ = in.readDouble();
    threshold_ = in.readDouble();
    lightnessOnly_ = in.readBoolean();
    sameAtAllScales_ = in.readBoolean();
  }
}
