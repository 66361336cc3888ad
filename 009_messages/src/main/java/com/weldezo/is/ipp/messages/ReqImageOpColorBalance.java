/*
 * Carries a view id, three channel shifts and a flag; stuff writes them in the order view id, red,
 * green, blue, preserveLuminosity, and unstuff reads them back in that order into an instance from
 * the package-private constructor.
 */
package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (ReqImageOpColorBalance) extends:OutMessage
/**
 * Shifts the balance of red, green and blue.
 */
public class ReqImageOpColorBalance extends OutMessage {

  private int viewId_;
  private double red_;
  private double green_;
  private double blue_;
  private boolean preserveLuminosity_;

  ReqImageOpColorBalance() {
  }

  public ReqImageOpColorBalance(int clientId, int viewId, double red, double green, double blue, boolean preserveLuminosity, int tag) {
    super(clientId, tag);
    viewId_ = viewId;
    red_ = red;
    green_ = green;
    blue_ = blue;
    preserveLuminosity_ = preserveLuminosity;
  }

  public int viewId() {
    return viewId_;
  }

  public double red() {
    return red_;
  }

  public double green() {
    return green_;
  }

  public double blue() {
    return blue_;
  }

  public boolean preserveLuminosity() {
    return preserveLuminosity_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    out.writeInt(viewId_);
    out.writeDouble(red_);
    out.writeDouble(green_);
    out.writeDouble(blue_);
    out.writeBoolean(preserveLuminosity_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    viewId_ = in.readInt();
    red_ = in.readDouble();
    green_ = in.readDouble();
    blue_ = in.readDouble();
    preserveLuminosity_ = in.readBoolean();
  }
}
