package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (ResImageVersionKey) extends:InMessage
/**
 * The reply to ReqImageVersionKey: a key that changes whenever the image changes.
 */
public class ResImageVersionKey extends InMessage {

  private String versionKey_;

  ResImageVersionKey() {
  }

  public ResImageVersionKey(int clientId, String versionKey, int tag) {
    super(clientId, tag);
    versionKey_ = versionKey;
  }

  public String versionKey() {
    return versionKey_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    Ipp.StuffString(out, versionKey_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    versionKey_ = Ipp.UnstuffString(in);
  }
}
