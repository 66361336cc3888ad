package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;

//CLASSDEF (ResClientConnect) extends:InMessage
/**
 * The reply to ReqClientConnect; clientId() is the id every later request of the connection carries.
 */
public class ResClientConnect extends InMessage {

  ResClientConnect() {
  }

  public ResClientConnect(int clientId, int tag) {
    super(clientId, tag);
  }

  @Override
  protected void stuff(DataOutput out) {
  }

  @Override
  protected void unstuff(DataInput in) {
  }
}
