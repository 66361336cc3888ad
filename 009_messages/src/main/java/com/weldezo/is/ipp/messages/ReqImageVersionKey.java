/*
 * Carries a version-key query for one image, named by an anchor object that stuff writes and
 * unstuff rebuilds as IppImageAnchor.
 */
package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (ReqImageVersionKey) extends:OutMessage
/**
 * Asks for the version key of the image an anchor names.
 */
public class ReqImageVersionKey extends OutMessage {

  /**
   * The whole request body is this one anchor; nothing is written after it.
   */
  private IppImageAnchor anchor_;

  ReqImageVersionKey() {
  }

  public ReqImageVersionKey(int clientId, IppImageAnchor anchor, int tag) {
    super(clientId, tag);
    anchor_ = anchor;
  }

  public IppImageAnchor anchor() {
    return anchor_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    Ipp.StuffObject(out, anchor_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    anchor_ = Ipp.UnstuffObject(in, IppImageAnchor.class);
  }
}
