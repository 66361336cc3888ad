/*
 * Carries one string, the save id, written and read with Ipp's string helpers.
 */
package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (ResImageSaveInit) extends:InMessage
/**
 * The reply to ReqImageSaveInit: the id of the save.
 */
public class ResImageSaveInit extends InMessage {

  private String saveId_;

  /**
   * saveId_ stays null until unstuff reads it; the other constructor stores whatever string it is
   * given.
   */
  ResImageSaveInit() {
  }

  public ResImageSaveInit(int clientId, String saveId, int tag) {
    super(clientId, tag);
    saveId_ = saveId;
  }

  public String saveId() {
    return saveId_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    Ipp.StuffString(out, saveId_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    saveId_ = Ipp.UnstuffString(in);
  }
}
