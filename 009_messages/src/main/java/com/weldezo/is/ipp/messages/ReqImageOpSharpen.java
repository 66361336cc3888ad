/*
 * Carries a sharpen request: a view id and a double amount, which stuff writes and unstuff reads
 * back in that order.
 */
package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (ReqImageOpSharpen) extends:OutMessage
/**
 * Sharpens a view by an amount.
 */
public class ReqImageOpSharpen extends OutMessage {

  private int viewId_;
  /**
   * Passed through unchanged; no range is checked here, so any double, including zero or a
   * negative value, reaches the stream.
   */
  private double amount_;

  ReqImageOpSharpen() {
  }

  public ReqImageOpSharpen(int clientId, int viewId, double amount, int tag) {
    super(clientId, tag);
    viewId_ = viewId;
    amount_ = amount;
  }

  public int viewId() {
    return viewId_;
  }

  public double amount() {
    return amount_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    out.writeInt(viewId_);
    out.writeDouble(amount_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    viewId_ = in.readInt();
    amount_ = in.readDouble();
  }
}
