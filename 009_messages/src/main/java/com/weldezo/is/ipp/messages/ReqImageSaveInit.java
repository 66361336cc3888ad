package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (ReqImageSaveInit) extends:OutMessage
/**
 * Queues a save of a view's state to a file of the server (a path relative to its save folder),
 * encoded as the props say (ImageFormat, JpegQuality ...); answered by ResImageSaveInit.
 */
public class ReqImageSaveInit extends OutMessage {

  private int viewId_;
  private int stateId_;
  private String fileName_;
  private IppProp[] props_;

  ReqImageSaveInit() {
  }

  public ReqImageSaveInit(int clientId, int viewId, int stateId, String fileName, IppProp[] props, int tag) {
    super(clientId, tag);
    viewId_ = viewId;
    stateId_ = stateId;
    fileName_ = fileName;
    props_ = props;
  }

  public int viewId() {
    return viewId_;
  }

  public int stateId() {
    return stateId_;
  }

  public String fileName() {
    return fileName_;
  }

  public IppProp[] props() {
    return props_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    out.writeInt(viewId_);
    out.writeInt(stateId_);
    Ipp.StuffString(out, fileName_);
    Ipp.StuffObjects(out, props_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    viewId_ = in.readInt();
    stateId_ = in.readInt();
    fileName_ = Ipp.UnstuffString(in);
    props_ = Ipp.UnstuffObjects(in, IppProp.class);
  }
}
