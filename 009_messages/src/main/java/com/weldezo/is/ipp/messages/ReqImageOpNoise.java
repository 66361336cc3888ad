/*
 * Carries a view id, an amount, a distribution code and a grayscale flag: stuff writes them as
 * three 4-byte ints and a 1-byte boolean, 13 bytes in all, and unstuff reads them back in the same
 * order.
 */
package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (ReqImageOpNoise) extends:OutMessage
/**
 * Adds noise of an amount and a distribution code (NoiseDistributionEnum order).
 */
public class ReqImageOpNoise extends OutMessage {

  private int viewId_;
  /**
   * An int, so a fractional amount such as 2.5 cannot be expressed here.
   */
  private int amount_;
  private int distribution_;
  private boolean grayscale_;

  ReqImageOpNoise() {
  }

  public ReqImageOpNoise(int clientId, int viewId, int amount, int distribution, boolean grayscale, int tag) {
    super(clientId, tag);
    viewId_ = viewId;
    amount_ = amount;
    distribution_ = distribution;
    grayscale_ = grayscale;
  }

  public int viewId() {
    return viewId_;
  }

  public int amount() {
    return amount_;
  }

  public int distribution() {
    return distribution_;
  }

  public boolean grayscale() {
    return grayscale_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    out.writeInt(viewId_);
    out.writeInt(amount_);
    out.writeInt(distribution_);
    out.writeBoolean(grayscale_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    viewId_ = in.readInt();
    amount_ = in.readInt();
    distribution_ = in.readInt();
    grayscale_ = in.readBoolean();
  }
}
