/*
 * Carries a progress query for a save, identified only by its save id string, which stuff writes
 * and unstuff reads back.
 */
package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (ReqImageSaveProgress) extends:OutMessage
/**
 * Asks for the state of a save; answered by ResImageSaveProgress.
 */
public class ReqImageSaveProgress extends OutMessage {

  /**
   * Same single-string layout as the cancel request, so both carry the save id the same way.
   */
  private String saveId_;

  ReqImageSaveProgress() {
  }

  public ReqImageSaveProgress(int clientId, String saveId, int tag) {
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
