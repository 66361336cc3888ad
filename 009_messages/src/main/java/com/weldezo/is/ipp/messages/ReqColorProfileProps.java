package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (ReqColorProfileProps) extends:OutMessage
/**
 * Asks for the properties of an ICC profile file of the server: its colour model.
 */
public class ReqColorProfileProps extends OutMessage {

  private String path_;

  ReqColorProfileProps() {
  }

  public ReqColorProfileProps(int clientId, String path, int tag) {
    super(clientId, tag);
    path_ = path;
  }

  public String path() {
    return path_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    Ipp.StuffString(out, path_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    path_ = Ipp.UnstuffString(in);
  }
}
