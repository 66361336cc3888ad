package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (ReqServerShutdown) extends:OutMessage
/**
 * Asks the server to shut down (its host restarts it) with an exit code; a hard shutdown does not wait for work in progress.
 */
public class ReqServerShutdown extends OutMessage {

  private int exitCode_;
  private boolean hard_;

  ReqServerShutdown() {
  }

  public ReqServerShutdown(int clientId, int exitCode, boolean hard, int tag) {
    super(clientId, tag);
    exitCode_ = exitCode;
    hard_ = hard;
  }

  public int exitCode() {
    return exitCode_;
  }

  public boolean hard() {
    return hard_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    out.writeInt(exitCode_);
    out.writeBoolean(hard_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    exitCode_ = in.readInt();
    hard_ = in.readBoolean();
  }
}
