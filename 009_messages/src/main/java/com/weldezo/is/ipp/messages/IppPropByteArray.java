/*
 * Holds a property whose value is a byte array. After the property id it sends an int length, -1
 * for null, and then the raw bytes; getValue returns the same array it holds.
 */
package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (IppPropByteArray) extends:IppProp
public class IppPropByteArray extends IppProp {

  private byte[] value_;

  IppPropByteArray() {
  }

  public IppPropByteArray(int id, byte[] value) {
    super(id);
    value_ = value;
  }

  public byte[] value() {
    return value_;
  }

  @Override
  public Object getValue() {
    return value_;
  }

  @Override
  protected void stuffValue(DataOutput out) throws IOException {
    Ipp.StuffBytes(out, value_);
  }

  @Override
  protected void unstuffValue(DataInput in) throws IOException {
    value_ = Ipp.UnstuffBytes(in);
  }
}
