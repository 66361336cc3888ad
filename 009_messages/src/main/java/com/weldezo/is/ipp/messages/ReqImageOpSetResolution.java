/*
 * Carries a request to set a view's horizontal and vertical resolution in dpi; stuff writes the
 * view id and then the two doubles, and unstuff reads them back in that order.
 */
package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (ReqImageOpSetResolution) extends:OutMessage
/**
 * Sets the resolution of a view, in dpi.
 */
public class ReqImageOpSetResolution extends OutMessage {

  private int viewId_;
  /**
   * The x and y values are separate, so a request can give unequal values, for example 300 by 150
   * dpi.
   */
  private double xDpi_;
  private double yDpi_;

  ReqImageOpSetResolution() {
  }

  public ReqImageOpSetResolution(int clientId, int viewId, double xDpi, double yDpi, int tag) {
    super(clientId, tag);
    viewId_ = viewId;
    xDpi_ = xDpi;
    yDpi_ = yDpi;
  }

  public int viewId() {
    return viewId_;
  }

  public double xDpi() {
    return xDpi_;
  }

  public double yDpi() {
    return yDpi_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    out.writeInt(viewId_);
    out.writeDouble(xDpi_);
    out.writeDouble(yDpi_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    viewId_ = in.readInt();
    xDpi_ = in.readDouble();
    yDpi_ = in.readDouble();
  }
}
