package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;

//CLASSDEF (ResServerShutdown) extends:InMessage
/**
 * The reply to ReqServerShutdown, sent before the server stops.
 */
public class ResServerShutdown extends InMessage {

  ResServerShutdown() {
  }

  public ResServerShutdown(int clientId, int tag) {
    super(clientId, tag);
  }

  @Override
  protected void stuff(DataOutput out) {
  }

  @Override
  protected void unstuff(DataInput in) {
  }
}
