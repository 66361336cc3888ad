/*
 * Carries a request for a new solid image of a given width and height, filled with one pixel
 * colour; stuff writes the two ints and then the pixel, and unstuff reads them back in that order.
 */
package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (ReqImageViewCreateSolid) extends:OutMessage
/**
 * Opens a view of a new image filled with one colour; answered by ResImageViewCreate.
 */
public class ReqImageViewCreateSolid extends OutMessage {

  /**
   * Integer pixel counts, unlike the double sizes of the render-state request; nothing here
   * rejects zero or negative values.
   */
  private int width_;
  private int height_;
  private IppPixel color_;

  ReqImageViewCreateSolid() {
  }

  public ReqImageViewCreateSolid(int clientId, int width, int height, IppPixel color, int tag) {
    super(clientId, tag);
    width_ = width;
    height_ = height;
    color_ = color;
  }

  public int width() {
    return width_;
  }

  public int height() {
    return height_;
  }

  public IppPixel color() {
    return color_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    out.writeInt(width_);
    out.writeInt(height_);
    Ipp.StuffObject(out, color_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    width_ = in.readInt();
    height_ = in.readInt();
    color_ = Ipp.UnstuffObject(in, IppPixel.class);
  }
}
