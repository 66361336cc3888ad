/*
 * Carries the server's settings as an IppProp array, which stuff writes and unstuff reads back
 * through Ipp's object-array helpers.
 */
package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (ResGetServerRegistry) extends:InMessage
/**
 * The server's settings; also the reply to ReqConfigServerRegistry.
 */
public class ResGetServerRegistry extends InMessage {

  private IppProp[] props_;

  /**
   * Leaves props_ null until unstuff fills it from the input; the other constructor stores the
   * given array as is.
   */
  ResGetServerRegistry() {
  }

  public ResGetServerRegistry(int clientId, IppProp[] props, int tag) {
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
