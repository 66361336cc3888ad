/*
 * Carries an IppProp array, written by stuff and read by unstuff through Ipp's object-array
 * helpers.
 */
package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (ResRenderStateObjectPropsGet) extends:InMessage
/**
 * The reply to ReqRenderStateObjectPropsGet.
 */
public class ResRenderStateObjectPropsGet extends InMessage {

  private IppProp[] props_;

  /**
   * props_ stays null until unstuff fills it; the array is stored and returned as given, never
   * copied.
   */
  ResRenderStateObjectPropsGet() {
  }

  public ResRenderStateObjectPropsGet(int clientId, IppProp[] props, int tag) {
    super(clientId, tag);
    props_ = props;
  }

  public IppProp[] props() {
    return props_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    Ipp.StuffObjects(out, props_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    props_ = Ipp.UnstuffObjects(in, IppProp.class);
  }
}
