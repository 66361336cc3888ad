/*
 * Carries a cancel request for a save, naming it only by its save id string, the single value that
 * stuff and unstuff move.
 */
package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (ReqImageSaveCancel) extends:OutMessage
/**
 * Cancels a save that has not ended; answered by ResImageSaveProgress.
 */
public class ReqImageSaveCancel extends OutMessage {

  /**
   * A string id, not an int view id, so it names a save rather than a view.
   */
  private String saveId_;

  ReqImageSaveCancel() {
  }

  public ReqImageSaveCancel(int clientId, String saveId, int tag) {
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
