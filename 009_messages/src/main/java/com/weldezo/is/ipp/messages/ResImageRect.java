/*
 * Wraps one IppImageRect, which stuff writes and unstuff reads through Ipp's single-object
 * helpers.
 */
package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (ResImageRect) extends:InMessage
/**
 * The reply to ReqImageRect.
 */
public class ResImageRect extends InMessage {

  private IppImageRect rect_;

  /**
   * rect_ stays null until unstuff replaces it with the object read from the input.
   */
  ResImageRect() {
  }

  public ResImageRect(int clientId, IppImageRect rect, int tag) {
    super(clientId, tag);
    rect_ = rect;
  }

  public IppImageRect rect() {
    return rect_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    Ipp.StuffObject(out, rect_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    rect_ = Ipp.UnstuffObject(in, IppImageRect.class);
  }
}
