/*
 * Holds the eight fields of a text frame and carries them over IPP. The public constructor fills
 * the fields for sending. On receipt, MessageHandler makes an empty instance through the
 * package-private constructor and unstuff fills it. stuff and unstuff walk the fields in the same
 * order, so adding or moving a field means changing both methods and the other end of the wire.
 */
package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (IppAteTextFrame) extends:IppStruct
/**
 * How a text op lays out its text: layout and flow type, shape and exclusion shape, text matrix, range on a path and whether the text flips.
 */
public class IppAteTextFrame extends IppStruct {

  private int layoutType_;
  private int flowType_;
  private String shape_;
  private String excludeShape_;
  private IppMat3x2 matrix_;
  private double rangeStart_;
  private double rangeEnd_;
  private boolean flip_;

  /**
   * MessageHandler.allocate needs this no-arg constructor; until unstuff runs, every field is
   * zero, null or false.
   */
  IppAteTextFrame() {
  }

  public IppAteTextFrame(int layoutType, int flowType, String shape, String excludeShape, IppMat3x2 matrix, double rangeStart, double rangeEnd, boolean flip) {
    layoutType_ = layoutType;
    flowType_ = flowType;
    shape_ = shape;
    excludeShape_ = excludeShape;
    matrix_ = matrix;
    rangeStart_ = rangeStart;
    rangeEnd_ = rangeEnd;
    flip_ = flip;
  }

  public int layoutType() {
    return layoutType_;
  }

  public int flowType() {
    return flowType_;
  }

  public String shape() {
    return shape_;
  }

  public String excludeShape() {
    return excludeShape_;
  }

  public IppMat3x2 matrix() {
    return matrix_;
  }

  public double rangeStart() {
    return rangeStart_;
  }

  public double rangeEnd() {
    return rangeEnd_;
  }

  public boolean flip() {
    return flip_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    out.writeInt(layoutType_);
    out.writeInt(flowType_);
    Ipp.StuffString(out, shape_);
    Ipp.StuffString(out, excludeShape_);
    // A null matrix goes out as id 0 and comes back null; otherwise id 1003 comes first, then its
    // six doubles.
    Ipp.StuffObject(out, matrix_);
    out.writeDouble(rangeStart_);
    out.writeDouble(rangeEnd_);
    out.writeBoolean(flip_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    layoutType_ = in.readInt();
    flowType_ = in.readInt();
    shape_ = Ipp.UnstuffString(in);
    excludeShape_ = Ipp.UnstuffString(in);
    matrix_ = Ipp.UnstuffObject(in, IppMat3x2.class);
    rangeStart_ = in.readDouble();
    rangeEnd_ = in.readDouble();
    flip_ = in.readBoolean();
  }
}
