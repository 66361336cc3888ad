/*
 * Carries a view id and a radius as a 12-byte body: stuff writes the 4-byte int and then the
 * 8-byte double, and unstuff reads them back in that order.
 */
package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (ReqImageOpBlur) extends:OutMessage
/**
 * Blurs a view with a radius in pixels.
 */
public class ReqImageOpBlur extends OutMessage {

  private int viewId_;
  /**
   * A double, so fractional radii such as 1.5 pass unchanged.
   */
  private double radius_;

  ReqImageOpBlur() {
  }

  public ReqImageOpBlur(int clientId, int viewId, double radius, int tag) {
    super(clientId, tag);
    viewId_ = viewId;
    radius_ = radius;
  }

  public int viewId() {
    return viewId_;
  }

  public double radius() {
    return radius_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    out.writeInt(viewId_);
    out.writeDouble(radius_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    viewId_ = in.readInt();
    radius_ = in.readDouble();
  }
}
