package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (ErrMessage) extends:InMessage
/**
 * The reply to a request the image server failed: a status and the stack of errors, the outermost
 * first. The connection stays usable.
 */
public class ErrMessage extends InMessage {

  //# static const
  public static final int StatusError = 1;
  /** The image an anchor names cannot be opened; its frame holds the path as FilePath. */
  public static final int StatusBadImageAnchor = 2;
  /** The server does not handle this request. */
  public static final int StatusUnsupported = 3;
  //# end static const

  private int status_;
  private IppErrorFrame[] stack_;

  ErrMessage() {
  }

  public ErrMessage(int clientId, int status, IppErrorFrame[] stack, int tag) {
    super(clientId, tag);
    status_ = status;
    stack_ = stack;
  }

  public int status() {
    return status_;
  }

  public IppErrorFrame[] stack() {
    return stack_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    out.writeInt(status_);
    Ipp.StuffObjects(out, stack_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    status_ = in.readInt();
    stack_ = Ipp.UnstuffObjects(in, IppErrorFrame.class);
  }
}
