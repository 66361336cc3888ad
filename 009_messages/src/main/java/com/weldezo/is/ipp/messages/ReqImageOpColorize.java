/*
 * Carries a view id, a colour pixel, a brightness flag and a contrast: stuff writes them in that
 * order, the pixel through Ipp.StuffObject, and unstuff reads them back the same way.
 */
package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (ReqImageOpColorize) extends:OutMessage
/**
 * Colorizes a view with a colour; without adjustBrightness (colorize2) only the hue and saturation are taken.
 */
public class ReqImageOpColorize extends OutMessage {

  private int viewId_;
  private IppPixel color_;
  private boolean adjustBrightness_;
  /**
   * Written in every message, whatever adjustBrightness holds.
   */
  private double contrast_;

  ReqImageOpColorize() {
  }

  public ReqImageOpColorize(int clientId, int viewId, IppPixel color, boolean adjustBrightness, double contrast, int tag) {
    super(clientId, tag);
    viewId_ = viewId;
    color_ = color;
    adjustBrightness_ = adjustBrightness;
    contrast_ = contrast;
  }

  public int viewId() {
    return viewId_;
  }

  public IppPixel color() {
    return color_;
  }

  public boolean adjustBrightness() {
    return adjustBrightness_;
  }

  public double contrast() {
    return contrast_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    out.writeInt(viewId_);
    Ipp.StuffObject(out, color_);
    out.writeBoolean(adjustBrightness_);
    out.writeDouble(contrast_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    viewId_ = in.readInt();
    color_ = Ipp.UnstuffObject(in, IppPixel.class);
    adjustBrightness_ = in.readBoolean();
    contrast_ = in.readDouble();
  }
}
