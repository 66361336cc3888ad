package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (ReqImageOpRenderState) extends:OutMessage
/**
 * Renders a render state into its vignette view, for an output of width by height pixels (0 for
 * the view's own size), through a camera of the vignette (null for its default) and with the mask
 * a RenderMaskEnum ordinal names.
 */
public class ReqImageOpRenderState extends OutMessage {

  private int viewId_;
  private int renderStateId_;
  private double width_;
  private double height_;
  private String camera_;
  private int mask_;

  ReqImageOpRenderState() {
  }

  public ReqImageOpRenderState(int clientId, int viewId, int renderStateId, double width, double height, String camera,
                               int mask, int tag) {
    super(clientId, tag);
    viewId_ = viewId;
    renderStateId_ = renderStateId;
    width_ = width;
    height_ = height;
    camera_ = camera;
    mask_ = mask;
  }

  public int viewId() {
    return viewId_;
  }

  public int renderStateId() {
    return renderStateId_;
  }

  public double width() {
    return width_;
  }

  public double height() {
    return height_;
  }

  public String camera() {
    return camera_;
  }

  public int mask() {
    return mask_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    out.writeInt(viewId_);
    out.writeInt(renderStateId_);
    out.writeDouble(width_);
    out.writeDouble(height_);
    Ipp.StuffString(out, camera_);
    out.writeInt(mask_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    viewId_ = in.readInt();
    renderStateId_ = in.readInt();
    width_ = in.readDouble();
    height_ = in.readDouble();
    camera_ = Ipp.UnstuffString(in);
    mask_ = in.readInt();
  }
}
