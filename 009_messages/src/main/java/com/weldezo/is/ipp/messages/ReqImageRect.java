/*
 * Carries a request for one rectangle of pixels from a given state of a view. The rectangle
 * address, the x and y resolution and the props that choose format, colour model and alpha travel
 * together with an interpolation flag. stuff writes an int, an int, an object, two doubles, an
 * object array and a boolean, and unstuff reads them back in the same order.
 */
package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (ReqImageRect) extends:OutMessage
/**
 * Asks for a rectangle of a view's state, encoded as the props say (ImageFormat, ColorModel, DoAlpha).
 */
public class ReqImageRect extends OutMessage {

  private int viewId_;
  /**
   * Names the state to read; it is sent alongside viewId_ rather than in place of it.
   */
  private int stateId_;
  private IppImageRectAddr addr_;
  private double xDpi_;
  private double yDpi_;
  private IppProp[] props_;
  private boolean interpolatePow2_;

  ReqImageRect() {
  }

  public ReqImageRect(int clientId, int viewId, int stateId, IppImageRectAddr addr, double xDpi, double yDpi, IppProp[] props, boolean interpolatePow2, int tag) {
    super(clientId, tag);
    viewId_ = viewId;
    stateId_ = stateId;
    addr_ = addr;
    xDpi_ = xDpi;
    yDpi_ = yDpi;
    props_ = props;
    interpolatePow2_ = interpolatePow2;
  }

  public int viewId() {
    return viewId_;
  }

  public int stateId() {
    return stateId_;
  }

  public IppImageRectAddr addr() {
    return addr_;
  }

  public double xDpi() {
    return xDpi_;
  }

  public double yDpi() {
    return yDpi_;
  }

  public IppProp[] props() {
    return props_;
  }

  public boolean interpolatePow2() {
    return interpolatePow2_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    out.writeInt(viewId_);
    out.writeInt(stateId_);
    Ipp.StuffObject(out, addr_);
    out.writeDouble(xDpi_);
    out.writeDouble(yDpi_);
    Ipp.StuffObjects(out, props_);
    out.writeBoolean(interpolatePow2_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    viewId_ = in.readInt();
    stateId_ = in.readInt();
    // The address is rebuilt as IppImageRectAddr and the props as IppProp; these types must match
    // what stuff wrote.
    addr_ = Ipp.UnstuffObject(in, IppImageRectAddr.class);
    xDpi_ = in.readDouble();
    yDpi_ = in.readDouble();
    props_ = Ipp.UnstuffObjects(in, IppProp.class);
    interpolatePow2_ = in.readBoolean();
  }
}
