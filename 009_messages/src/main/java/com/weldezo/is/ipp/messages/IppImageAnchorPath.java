package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (IppImageAnchorPath) extends:IppImageAnchor
/**
 * An image the server opens by its path in its root folder; a vignette of image rendering
 * or a plain image.
 */
public class IppImageAnchorPath extends IppImageAnchor {

  private String path_;
  private boolean vignette_;

  IppImageAnchorPath() {
  }

  public IppImageAnchorPath(String path, boolean vignette) {
    path_ = path;
    vignette_ = vignette;
  }

  public String path() {
    return path_;
  }

  public boolean vignette() {
    return vignette_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    Ipp.StuffString(out, path_);
    out.writeBoolean(vignette_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    path_ = Ipp.UnstuffString(in);
    vignette_ = in.readBoolean();
  }
}
