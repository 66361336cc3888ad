package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;

//CLASSDEF (ReqGetServerInfo) extends:OutMessage
/**
 * Asks for the server's version, build date and start time; answered by ResGetServerInfo.
 */
public class ReqGetServerInfo extends OutMessage {

  ReqGetServerInfo() {
  }

  public ReqGetServerInfo(int clientId, int tag) {
    super(clientId, tag);
  }

  @Override
  protected void stuff(DataOutput out) {
  }

  @Override
  protected void unstuff(DataInput in) {
  }
}
