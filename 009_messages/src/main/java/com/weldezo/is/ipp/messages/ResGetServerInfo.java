/*
 * Carries the server's version, build date and start time back to the client as three strings,
 * which stuff writes and unstuff reads back in that order.
 */
package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (ResGetServerInfo) extends:InMessage
/**
 * The reply to ReqGetServerInfo: the server's version, build date and start time, as text.
 */
public class ResGetServerInfo extends InMessage {

  private String version_;
  private String buildDate_;
  /**
   * Kept as text, not parsed into a date or time type, so callers get the value exactly as it was
   * sent.
   */
  private String startTime_;

  ResGetServerInfo() {
  }

  public ResGetServerInfo(int clientId, String version, String buildDate, String startTime, int tag) {
    super(clientId, tag);
    version_ = version;
    buildDate_ = buildDate;
    startTime_ = startTime;
  }

  public String version() {
    return version_;
  }

  public String buildDate() {
    return buildDate_;
  }

  public String startTime() {
    return startTime_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    Ipp.StuffString(out, version_);
    Ipp.StuffString(out, buildDate_);
    Ipp.StuffString(out, startTime_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    // Reads must follow the write order in stuff: version, then build date, then start time.
    version_ = Ipp.UnstuffString(in);
    buildDate_ = Ipp.UnstuffString(in);
    startTime_ = Ipp.UnstuffString(in);
  }
}
