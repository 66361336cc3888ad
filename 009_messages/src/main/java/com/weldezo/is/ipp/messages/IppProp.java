package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (IppProp)
/**
 * A property: an id of IppPropId and a value. Its kind goes on the wire as the IppPropType code
 * MessageHandler registers for the subclass.
 */
public abstract class IppProp extends IppStruct {

  private int id_;

  IppProp() {
  }

  IppProp(int id) {
    id_ = id;
  }

  public int id() {
    return id_;
  }

  public String getName() {
    return IppPropId.stringStatic(id_);
  }

  public abstract Object getValue();

  protected abstract void stuffValue(DataOutput out) throws IOException;

  protected abstract void unstuffValue(DataInput in) throws IOException;

  @Override
  protected void stuff(DataOutput out) throws IOException {
    out.writeInt(id_);
    stuffValue(out);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    id_ = in.readInt();
    unstuffValue(in);
  }

  @Override
  public String toString() {
    return getName() + '=' + getValue();
  }
}
