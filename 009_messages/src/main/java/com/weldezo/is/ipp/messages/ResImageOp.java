/*
 * Carries three ints (state id, width and height), written and read in one fixed order.
 */
package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (ResImageOp) extends:InMessage
/**
 * The reply to an op on a view: the view's new state and size.
 */
public class ResImageOp extends InMessage {

  private int stateId_;
  private int width_;
  private int height_;

  /**
   * The fields stay 0 until unstuff reads them.
   */
  ResImageOp() {
  }

  public ResImageOp(int clientId, int stateId, int width, int height, int tag) {
    super(clientId, tag);
    stateId_ = stateId;
    width_ = width;
    height_ = height;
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

  @Override
  protected void stuff(DataOutput out) throws IOException {
    // Three four-byte ints make a 12-byte body. unstuff reads them back in this same order, so a
    // change to one method must be matched in the other.
    out.writeInt(stateId_);
    out.writeInt(width_);
    out.writeInt(height_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    stateId_ = in.readInt();
    width_ = in.readInt();
    height_ = in.readInt();
  }
}
