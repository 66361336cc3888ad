package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (IppRaster) extends:IppStruct
/**
 * Pixels encoded in the image format a request asked for (PNG, JPEG ...).
 */
public class IppRaster extends IppStruct {

  private byte[] data_;

  IppRaster() {
  }

  public IppRaster(byte[] data) {
    data_ = data;
  }

  public byte[] data() {
    return data_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    Ipp.StuffBytes(out, data_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    data_ = Ipp.UnstuffBytes(in);
  }
}
