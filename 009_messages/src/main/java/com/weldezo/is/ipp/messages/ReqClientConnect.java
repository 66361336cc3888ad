/*
 * Carries the connect request's fields between client and server: the public constructor fills
 * them for sending, stuff writes them to a DataOutput in a fixed order, and unstuff reads them
 * back in that same order into an instance made by the package-private constructor, which leaves
 * every field at its default until then.
 */
package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (ReqClientConnect) extends:OutMessage
/**
 * The first request on a connection: the client's type, its newest and oldest protocol version (IppVersion) and properties. The reply's header holds the client id of the connection.
 */
public class ReqClientConnect extends OutMessage {

  private int clientType_;
  private int versionMajor_;
  private int versionMinor_;
  private int lowVersionMajor_;
  /**
   * Kept as the caller's array, not copied, so stuff writes whatever the array holds at that
   * moment.
   */
  private IppProp[] props_;
  private boolean trace_;

  ReqClientConnect() {
  }

  public ReqClientConnect(int clientId, int clientType, int versionMajor, int versionMinor, int lowVersionMajor, IppProp[] props, boolean trace, int tag) {
    super(clientId, tag);
    clientType_ = clientType;
    versionMajor_ = versionMajor;
    versionMinor_ = versionMinor;
    lowVersionMajor_ = lowVersionMajor;
    props_ = props;
    trace_ = trace;
  }

  public int clientType() {
    return clientType_;
  }

  public int versionMajor() {
    return versionMajor_;
  }

  public int versionMinor() {
    return versionMinor_;
  }

  public int lowVersionMajor() {
    return lowVersionMajor_;
  }

  public IppProp[] props() {
    return props_;
  }

  public boolean trace() {
    return trace_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    out.writeInt(clientType_);
    out.writeInt(versionMajor_);
    out.writeInt(versionMinor_);
    out.writeInt(lowVersionMajor_);
    Ipp.StuffObjects(out, props_);
    out.writeBoolean(trace_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    clientType_ = in.readInt();
    versionMajor_ = in.readInt();
    versionMinor_ = in.readInt();
    lowVersionMajor_ = in.readInt();
    props_ = Ipp.UnstuffObjects(in, IppProp.class);
    trace_ = in.readBoolean();
  }
}
