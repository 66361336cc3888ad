/*
 * Carries four ints and two doubles that describe a newly opened view. stuff writes them and
 * unstuff reads them in the same sequence.
 */
package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (ResImageViewCreate) extends:InMessage
/**
 * The reply to a request that opens a view: its id, state, size and resolution.
 */
public class ResImageViewCreate extends InMessage {

  private int viewId_;
  private int stateId_;
  private int width_;
  private int height_;
  private double xDpi_;
  private double yDpi_;

  /**
   * Every field stays at zero until unstuff reads it.
   */
  ResImageViewCreate() {
  }

  public ResImageViewCreate(int clientId, int viewId, int stateId, int width, int height, double xDpi, double yDpi, int tag) {
    super(clientId, tag);
    viewId_ = viewId;
    stateId_ = stateId;
    width_ = width;
    height_ = height;
    xDpi_ = xDpi;
    yDpi_ = yDpi;
  }

  public int viewId() {
    return viewId_;
  }

  public int stateId() {
    return stateId_;
  }

  public int width() {
    return width_;
  }

  public int height() {
    return height_;
  }

  public double xDpi() {
    return xDpi_;
  }

  public double yDpi() {
    return yDpi_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    // The ints come first (viewId, stateId, width, height), then the two doubles, giving 4 × 4 + 2
    // × 8 = 32 bytes. unstuff must follow the same sequence, because the stream has no field
    // markers and a reordering would silently mix up ids, sizes and resolutions.
    out.writeInt(viewId_);
    out.writeInt(stateId_);
    out.writeInt(width_);
    out.writeInt(height_);
    out.writeDouble(xDpi_);
    out.writeDouble(yDpi_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    viewId_ = in.readInt();
    stateId_ = in.readInt();
    width_ = in.readInt();
    height_ = in.readInt();
    xDpi_ = in.readDouble();
    yDpi_ = in.readDouble();
  }
}
