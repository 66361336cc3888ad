/*
 * Ipp.StuffObject writes id 1100 first; this class then sends the URL, the validation flag and the
 * cache mode, in that order.
 */
package com.weldezo.is.ipp.messages;

import com.weldezo.is.sleng.CacheEnum;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (IppImageAnchorUrl) extends:IppImageAnchor
/**
 * An image the server fetches from a URL (within AllowDomains), validated or not, with or without
 * its cache.
 */
public class IppImageAnchorUrl extends IppImageAnchor {

  private String url_;
  private boolean validation_;
  private CacheEnum cacheMode_;

  IppImageAnchorUrl() {
  }

  public IppImageAnchorUrl(String url, boolean validation, CacheEnum cacheMode) {
    url_ = url;
    validation_ = validation;
    cacheMode_ = cacheMode;
  }

  public String url() {
    return url_;
  }

  public boolean validation() {
    return validation_;
  }

  public CacheEnum cacheMode() {
    return cacheMode_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    Ipp.StuffString(out, url_);
    out.writeBoolean(validation_);
    // The mode goes out as its ordinal, so the third constant is sent as 2; reordering the
    // constants of CacheEnum changes what both ends read.
    out.writeInt(cacheMode_.ordinal());
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    url_ = Ipp.UnstuffString(in);
    validation_ = in.readBoolean();
    // Turns the int back into a constant by indexing values(), which relies on both ends listing
    // the constants in the same order.
    cacheMode_ = CacheEnum.values()[in.readInt()];
  }
}
