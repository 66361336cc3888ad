/*
 * Carries a view id, a signed radius and two flags; stuff writes them in field order and unstuff
 * reads them back the same way, as a fixed 14-byte body (4 + 8 + 1 + 1).
 */
package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (ReqImageOpDilate) extends:OutMessage
/**
 * Dilates (positive radius) or erodes a view, or only its alpha (mask).
 */
public class ReqImageOpDilate extends OutMessage {

  private int viewId_;
  private double radius_;
  private boolean mask_;
  private boolean sameAtAllScales_;

  ReqImageOpDilate() {
  }

  public ReqImageOpDilate(int clientId, int viewId, double radius, boolean mask, boolean sameAtAllScales, int tag) {
    super(clientId, tag);
    viewId_ = viewId;
    radius_ = radius;
    mask_ = mask;
    sameAtAllScales_ = sameAtAllScales;
  }

  public int viewId() {
    return viewId_;
  }

  public double radius() {
    return radius_;
  }

  public boolean mask() {
    return mask_;
  }

  public boolean sameAtAllScales() {
    return sameAtAllScales_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    out.writeInt(viewId_);
    out.writeDouble(radius_);
    out.writeBoolean(mask_);
    out.writeBoolean(sameAtAllScales_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    viewId_ = in.readInt();
    radius_ = in.readDouble();
    mask_ = in.readBoolean();
    sameAtAllScales_ = in.readBoolean();
  }
}
