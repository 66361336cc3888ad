/*
 * Holds a property whose value is an int: four bytes after the four-byte property id, eight bytes
 * in all. getValue returns the value boxed as an Integer.
 */
package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (IppPropInt) extends:IppProp
public class IppPropInt extends IppProp {

  private int value_;

  IppPropInt() {
  }

  public IppPropInt(int id, int value) {
    super(id);
    value_ = value;
  }

  public int value() {
    return value_;
  }

  @Override
  public Object getValue() {
    return value_;
  }

  @Override
  protected void stuffValue(DataOutput out) throws IOException {
    out.writeInt(value_);
  }

  @Override
  protected void unstuffValue(DataInput in) throws IOException {
    value_ = in.readInt();
  }
}
