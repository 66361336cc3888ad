/*
 * An acknowledgement with no body: stuff writes nothing and unstuff reads nothing, so the message
 * adds nothing beyond the client id and tag given to the superclass constructor.
 */
package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (ResImageViewDispose) extends:InMessage
/**
 * The reply to ReqImageViewDispose.
 */
public class ResImageViewDispose extends InMessage {

  ResImageViewDispose() {
  }

  public ResImageViewDispose(int clientId, int tag) {
    super(clientId, tag);
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
  }
}
