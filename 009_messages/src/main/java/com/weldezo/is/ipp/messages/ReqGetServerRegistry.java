package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;

//CLASSDEF (ReqGetServerRegistry) extends:OutMessage
/**
 * Asks for the server's settings (the Config* props).
 */
public class ReqGetServerRegistry extends OutMessage {

  ReqGetServerRegistry() {
  }

  public ReqGetServerRegistry(int clientId, int tag) {
    super(clientId, tag);
  }

  @Override
  protected void stuff(DataOutput out) {
  }

  @Override
  protected void unstuff(DataInput in) {
  }
}
