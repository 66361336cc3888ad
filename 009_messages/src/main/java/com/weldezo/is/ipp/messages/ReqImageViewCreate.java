/*
 * Carries a request to open a view of an image: the anchor naming the image and the props for the
 * view. stuff writes the anchor and then the props, and unstuff reads them back in that order.
 */
package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (ReqImageViewCreate) extends:OutMessage
/**
 * Opens a view of the image an anchor names.
 */
public class ReqImageViewCreate extends OutMessage {

  private IppImageAnchor image_;
  /**
   * Stored as the caller's array reference, not as a copy.
   */
  private IppProp[] props_;

  ReqImageViewCreate() {
  }

  public ReqImageViewCreate(int clientId, IppImageAnchor image, IppProp[] props, int tag) {
    super(clientId, tag);
    image_ = image;
    props_ = props;
  }

  public IppImageAnchor image() {
    return image_;
  }

  public IppProp[] props() {
    return props_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    Ipp.StuffObject(out, image_);
    Ipp.StuffObjects(out, props_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    image_ = Ipp.UnstuffObject(in, IppImageAnchor.class);
    props_ = Ipp.UnstuffObjects(in, IppProp.class);
  }
}
