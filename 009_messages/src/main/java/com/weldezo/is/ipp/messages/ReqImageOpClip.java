package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (ReqImageOpClip) extends:OutMessage
/**
 * Clears the pixels of a view outside a clip path (inside it when inverted): the path's text
 * (segments M, L, Q, C and Z with their coordinates, as clipPath= takes it) mapped into the view by
 * the matrix.
 */
public class ReqImageOpClip extends OutMessage {

  private int viewId_;
  private String path_;
  private boolean invert_;
  private IppMat3x2 transform_;

  ReqImageOpClip() {
  }

  public ReqImageOpClip(int clientId, int viewId, String path, boolean invert, IppMat3x2 transform, int tag) {
    super(clientId, tag);
    viewId_ = viewId;
    path_ = path;
    invert_ = invert;
    transform_ = transform;
  }

  public int viewId() {
    return viewId_;
  }

  public String path() {
    return path_;
  }

  public boolean invert() {
    return invert_;
  }

  public IppMat3x2 transform() {
    return transform_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    out.writeInt(viewId_);
    Ipp.StuffString(out, path_);
    out.writeBoolean(invert_);
    Ipp.StuffObject(out, transform_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    viewId_ = in.readInt();
    path_ = Ipp.UnstuffString(in);
    invert_ = in.readBoolean();
    transform_ = Ipp.UnstuffObject(in, IppMat3x2.class);
  }
}
