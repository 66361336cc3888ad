package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (IppPixel) extends:IppStruct
/**
 * A colour: the pixel type (0x20001 gray, 0x20002 RGB, 0x20003 CMYK) and one byte a component, alpha last.
 */
public class IppPixel extends IppStruct {

  private int pixelType_;
  private byte[] comps_;

  IppPixel() {
  }

  public IppPixel(int pixelType, byte[] comps) {
    pixelType_ = pixelType;
    comps_ = comps;
  }

  public int pixelType() {
    return pixelType_;
  }

  public byte[] comps() {
    return comps_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    out.writeInt(pixelType_);
    Ipp.StuffBytes(out, comps_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    pixelType_ = in.readInt();
    comps_ = Ipp.UnstuffBytes(in);
  }
}
