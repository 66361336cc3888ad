/*
 * Carries an affine matrix as six doubles, 48 bytes in all, in the order a, b, c, d, tx, ty.
 */
package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (IppMat3x2) extends:IppStruct
/**
 * An affine matrix: x' = a x + c y + tx, y' = b x + d y + ty.
 */
public class IppMat3x2 extends IppStruct {

  private double a_;
  private double b_;
  private double c_;
  private double d_;
  private double tx_;
  private double ty_;

  IppMat3x2() {
  }

  /**
   * With a = d = 1, b = c = 0, tx = 10 and ty = 5, the point (2, 3) maps to (12, 8).
   */
  public IppMat3x2(double a, double b, double c, double d, double tx, double ty) {
    a_ = a;
    b_ = b;
    c_ = c;
    d_ = d;
    tx_ = tx;
    ty_ = ty;
  }

  public double a() {
    return a_;
  }

  public double b() {
    return b_;
  }

  public double c() {
    return c_;
  }

  public double d() {
    return d_;
  }

  public double tx() {
    return tx_;
  }

  public double ty() {
    return ty_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    // The other end reads this write order, not the order of the constructor's parameter names,
    // and unstuff must read the fields back in the same order.
    out.writeDouble(a_);
    out.writeDouble(b_);
    out.writeDouble(c_);
    out.writeDouble(d_);
    out.writeDouble(tx_);
    out.writeDouble(ty_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    a_ = in.readDouble();
    b_ = in.readDouble();
    c_ = in.readDouble();
    d_ = in.readDouble();
    tx_ = in.readDouble();
    ty_ = in.readDouble();
  }
}
