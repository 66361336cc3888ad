/*
 * Carries a view id, a list of path names and an invert flag: stuff writes them as an int, a
 * string list through Ipp.StuffStrings and a boolean, and unstuff reads them back in that same
 * order.
 */
package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (ReqImageOpClipNamedPath) extends:OutMessage
/**
 * Clears the pixels of a view outside named clipping paths of its image (inside them when
 * inverted).
 */
public class ReqImageOpClipNamedPath extends OutMessage {

  private int viewId_;
  /**
   * Stored as the caller's array, not copied.
   */
  private String[] names_;
  private boolean invert_;

  ReqImageOpClipNamedPath() {
  }

  public ReqImageOpClipNamedPath(int clientId, int viewId, String[] names, boolean invert, int tag) {
    super(clientId, tag);
    viewId_ = viewId;
    names_ = names;
    invert_ = invert;
  }

  public int viewId() {
    return viewId_;
  }

  public String[] names() {
    return names_;
  }

  public boolean invert() {
    return invert_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    out.writeInt(viewId_);
    Ipp.StuffStrings(out, names_);
    // Written last as a single byte, after the names' variable-length data.
    out.writeBoolean(invert_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    viewId_ = in.readInt();
    names_ = Ipp.UnstuffStrings(in);
    invert_ = in.readBoolean();
  }
}
