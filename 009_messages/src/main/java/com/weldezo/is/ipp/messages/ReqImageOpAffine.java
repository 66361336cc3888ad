/*
 * Holds a view id, a background pixel, a matrix, a resample code and a flag, which stuff writes
 * and unstuff reads in one shared order.
 */
package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (ReqImageOpAffine) extends:OutMessage
/**
 * Transforms a view by an affine matrix over a background colour.
 */
public class ReqImageOpAffine extends OutMessage {

  private int viewId_;
  private IppPixel background_;
  private IppMat3x2 matrix_;
  private int resampleType_;
  private boolean interpolateNonPow2_;

  ReqImageOpAffine() {
  }

  public ReqImageOpAffine(int clientId, int viewId, IppPixel background, IppMat3x2 matrix, int resampleType, boolean interpolateNonPow2, int tag) {
    super(clientId, tag);
    viewId_ = viewId;
    background_ = background;
    matrix_ = matrix;
    resampleType_ = resampleType;
    interpolateNonPow2_ = interpolateNonPow2;
  }

  public int viewId() {
    return viewId_;
  }

  public IppPixel background() {
    return background_;
  }

  public IppMat3x2 matrix() {
    return matrix_;
  }

  public int resampleType() {
    return resampleType_;
  }

  public boolean interpolateNonPow2() {
    return interpolateNonPow2_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    out.writeInt(viewId_);
    Ipp.StuffObject(out, background_);
    Ipp.StuffObject(out, matrix_);
    out.writeInt(resampleType_);
    out.writeBoolean(interpolateNonPow2_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    viewId_ = in.readInt();
    background_ = Ipp.UnstuffObject(in, IppPixel.class);
    matrix_ = Ipp.UnstuffObject(in, IppMat3x2.class);
    resampleType_ = in.readInt();
    interpolateNonPow2_ = in.readBoolean();
  }
}
