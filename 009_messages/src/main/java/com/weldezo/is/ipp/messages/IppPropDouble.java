/*
 * Holds a property whose value is a double, sent as eight bytes after the int property id.
 * getValue boxes the value into a Double, so a value of 2.5 prints as name=2.5.
 */
package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (IppPropDouble) extends:IppProp
public class IppPropDouble extends IppProp {

  private double value_;

  IppPropDouble() {
  }

  public IppPropDouble(int id, double value) {
    super(id);
    value_ = value;
  }

  public double value() {
    return value_;
  }

  @Override
  public Object getValue() {
    return value_;
  }

  @Override
  protected void stuffValue(DataOutput out) throws IOException {
    out.writeDouble(value_);
  }

  @Override
  protected void unstuffValue(DataInput in) throws IOException {
    value_ = in.readDouble();
  }
}
