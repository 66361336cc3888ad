/*
 * Pairs a rectangle address with its encoded raster and sends both as nested structs. Each struct
 * goes behind its own id, 1004 or 1006, or behind 0 when it is null.
 */
package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (IppImageRect) extends:IppStruct
/**
 * Pixels of a view: the rectangle asked for and its raster.
 */
public class IppImageRect extends IppStruct {

  private IppImageRectAddr addr_;
  private IppRaster raster_;

  IppImageRect() {
  }

  public IppImageRect(IppImageRectAddr addr, IppRaster raster) {
    addr_ = addr;
    raster_ = raster;
  }

  public IppImageRectAddr addr() {
    return addr_;
  }

  public IppRaster raster() {
    return raster_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    Ipp.StuffObject(out, addr_);
    Ipp.StuffObject(out, raster_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    // If the id found belongs to another class, for example a raster where the address should be,
    // this fails with an IOException.
    addr_ = Ipp.UnstuffObject(in, IppImageRectAddr.class);
    raster_ = Ipp.UnstuffObject(in, IppRaster.class);
  }
}
