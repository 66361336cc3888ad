package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (ResImageSaveProgress) extends:InMessage
/**
 * The state of a save: queued, processing, done, failed or canceled, with the reason of a failure.
 */
public class ResImageSaveProgress extends InMessage {

  private String status_;
  private String message_;

  ResImageSaveProgress() {
  }

  public ResImageSaveProgress(int clientId, String status, String message, int tag) {
    super(clientId, tag);
    status_ = status;
    message_ = message;
  }

  public String status() {
    return status_;
  }

  public String message() {
    return message_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    Ipp.StuffString(out, status_);
    Ipp.StuffString(out, message_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    status_ = Ipp.UnstuffString(in);
    message_ = Ipp.UnstuffString(in);
  }
}
