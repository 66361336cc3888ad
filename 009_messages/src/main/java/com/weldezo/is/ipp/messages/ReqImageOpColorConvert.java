package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (ReqImageOpColorConvert) extends:OutMessage
/**
 * Converts a view to a colour model (IppColorSpaceMap's colour model codes) by the plain device
 * formulas, or to an ICC profile file of the server (colour model 0) with a rendering intent
 * (IppRenderIntentMap), black point compensation and dithering; a plain conversion has no profile
 * and intent 0.
 */
public class ReqImageOpColorConvert extends OutMessage {

  private int viewId_;
  private int colorModel_;
  private String profile_;
  private int renderIntent_;
  private boolean blackPointCompensation_;
  private boolean dither_;

  ReqImageOpColorConvert() {
  }

  public ReqImageOpColorConvert(int clientId, int viewId, int colorModel, String profile, int renderIntent, boolean blackPointCompensation, boolean dither, int tag) {
    super(clientId, tag);
    viewId_ = viewId;
    colorModel_ = colorModel;
    profile_ = profile;
    renderIntent_ = renderIntent;
    blackPointCompensation_ = blackPointCompensation;
    dither_ = dither;
  }

  public int viewId() {
    return viewId_;
  }

  public int colorModel() {
    return colorModel_;
  }

  public String profile() {
    return profile_;
  }

  public int renderIntent() {
    return renderIntent_;
  }

  public boolean blackPointCompensation() {
    return blackPointCompensation_;
  }

  public boolean dither() {
    return dither_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    out.writeInt(viewId_);
    out.writeInt(colorModel_);
    Ipp.StuffString(out, profile_);
    out.writeInt(renderIntent_);
    out.writeBoolean(blackPointCompensation_);
    out.writeBoolean(dither_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    viewId_ = in.readInt();
    colorModel_ = in.readInt();
    profile_ = Ipp.UnstuffString(in);
    renderIntent_ = in.readInt();
    blackPointCompensation_ = in.readBoolean();
    dither_ = in.readBoolean();
  }
}
