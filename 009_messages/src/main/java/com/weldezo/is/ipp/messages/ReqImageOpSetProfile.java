package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (ReqImageOpSetProfile) extends:OutMessage
/**
 * Gives a view the ICC profile file of the server its pixels are in, without converting them.
 */
public class ReqImageOpSetProfile extends OutMessage {

  private int viewId_;
  private String profile_;

  ReqImageOpSetProfile() {
  }

  public ReqImageOpSetProfile(int clientId, int viewId, String profile, int tag) {
    super(clientId, tag);
    viewId_ = viewId;
    profile_ = profile;
  }

  public int viewId() {
    return viewId_;
  }

  public String profile() {
    return profile_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    out.writeInt(viewId_);
    Ipp.StuffString(out, profile_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    viewId_ = in.readInt();
    profile_ = Ipp.UnstuffString(in);
  }
}
