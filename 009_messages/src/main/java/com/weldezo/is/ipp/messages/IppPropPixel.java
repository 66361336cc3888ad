/*
 * Holds a property whose value is an IppPixel, sent as a nested struct. The pixel's id, 1001, or 0
 * for null, is followed by its type and its component bytes.
 */
package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (IppPropPixel) extends:IppProp
public class IppPropPixel extends IppProp {

  private IppPixel value_;

  IppPropPixel() {
  }

  public IppPropPixel(int id, IppPixel value) {
    super(id);
    value_ = value;
  }

  public IppPixel value() {
    return value_;
  }

  @Override
  public Object getValue() {
    return value_;
  }

  @Override
  protected void stuffValue(DataOutput out) throws IOException {
    Ipp.StuffObject(out, value_);
  }

  @Override
  protected void unstuffValue(DataInput in) throws IOException {
    value_ = Ipp.UnstuffObject(in, IppPixel.class);
  }
}
