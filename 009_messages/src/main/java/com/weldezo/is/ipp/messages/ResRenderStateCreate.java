/*
 * Carries one int, the id of the created render state, which stuff writes and unstuff reads as
 * four bytes.
 */
package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (ResRenderStateCreate) extends:InMessage
/**
 * The reply to ReqRenderStateCreate: the id of the new render state.
 */
public class ResRenderStateCreate extends InMessage {

  private int renderStateId_;

  /**
   * renderStateId_ stays 0 until unstuff reads it.
   */
  ResRenderStateCreate() {
  }

  public ResRenderStateCreate(int clientId, int renderStateId, int tag) {
    super(clientId, tag);
    renderStateId_ = renderStateId;
  }

  public int renderStateId() {
    return renderStateId_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    out.writeInt(renderStateId_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    renderStateId_ = in.readInt();
  }
}
