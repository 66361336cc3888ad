/*
 * Carries one error frame as a string followed by a property array, read back in the order it is
 * written. A null message or a null array comes back as null, because each is encoded with a
 * length of -1.
 */
package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (IppErrorFrame)
/**
 * One error of an ErrMessage's stack: its message and properties (SourceFileName, LineNumber,
 * FilePath ...).
 */
public class IppErrorFrame extends IppStruct {

  private String message_;
  private IppProp[] props_;

  IppErrorFrame() {
  }

  public IppErrorFrame(String message, IppProp[] props) {
    message_ = message;
    props_ = props;
  }

  public String message() {
    return message_;
  }

  public IppProp[] props() {
    return props_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    Ipp.StuffString(out, message_);
    Ipp.StuffObjects(out, props_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    message_ = Ipp.UnstuffString(in);
    props_ = Ipp.UnstuffObjects(in, IppProp.class);
  }
}
