/*
 * Carries a query for the props of one named object of a render state over a view; stuff writes
 * the render state id, the view id and the object name, and unstuff reads them back in that order.
 */
package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (ReqRenderStateObjectPropsGet) extends:OutMessage
/**
 * Asks for the props of an object of a render state over a view.
 */
public class ReqRenderStateObjectPropsGet extends OutMessage {

  private int renderStateId_;
  /**
   * Sent together with renderStateId_, so the query names both the render state and the view it
   * lies over.
   */
  private int viewId_;
  private String object_;

  ReqRenderStateObjectPropsGet() {
  }

  public ReqRenderStateObjectPropsGet(int clientId, int renderStateId, int viewId, String object, int tag) {
    super(clientId, tag);
    renderStateId_ = renderStateId;
    viewId_ = viewId;
    object_ = object;
  }

  public int renderStateId() {
    return renderStateId_;
  }

  public int viewId() {
    return viewId_;
  }

  public String object() {
    return object_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    out.writeInt(renderStateId_);
    out.writeInt(viewId_);
    Ipp.StuffString(out, object_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    renderStateId_ = in.readInt();
    viewId_ = in.readInt();
    object_ = Ipp.UnstuffString(in);
  }
}
