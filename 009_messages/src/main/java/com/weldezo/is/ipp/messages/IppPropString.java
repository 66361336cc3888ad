/*
 * Holds a property whose value is a string, sent after the property id as an int length and UTF-8
 * bytes. A null value goes out as length -1 and reads back as null.
 */
package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (IppPropString) extends:IppProp
public class IppPropString extends IppProp {

  private String value_;

  IppPropString() {
  }

  public IppPropString(int id, String value) {
    super(id);
    value_ = value;
  }

  public String value() {
    return value_;
  }

  @Override
  public Object getValue() {
    return value_;
  }

  @Override
  protected void stuffValue(DataOutput out) throws IOException {
    Ipp.StuffString(out, value_);
  }

  @Override
  protected void unstuffValue(DataInput in) throws IOException {
    value_ = Ipp.UnstuffString(in);
  }
}
