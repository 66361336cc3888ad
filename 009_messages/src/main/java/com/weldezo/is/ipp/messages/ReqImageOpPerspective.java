/*
 * Carries a view id, a variable-length array of corner coordinates, a render settings string and a
 * prescaling flag; stuff writes the array as a count followed by its doubles, and unstuff uses
 * that count to size the array before reading.
 */
package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (ReqImageOpPerspective) extends:OutMessage
/**
 * Maps a view onto a quad: the corners' x, y in the order top-left, top-right, bottom-right,
 * bottom-left, with the server's render settings.
 */
public class ReqImageOpPerspective extends OutMessage {

  private int viewId_;
  /**
   * A quad's four corners give eight values, x then y for each.
   */
  private double[] points_;
  private String renderSettings_;
  private boolean allowPrescaling_;

  ReqImageOpPerspective() {
  }

  public ReqImageOpPerspective(int clientId, int viewId, double[] points, String renderSettings, boolean allowPrescaling, int tag) {
    super(clientId, tag);
    viewId_ = viewId;
    points_ = points;
    renderSettings_ = renderSettings;
    allowPrescaling_ = allowPrescaling;
  }

  public int viewId() {
    return viewId_;
  }

  public double[] points() {
    return points_;
  }

  public String renderSettings() {
    return renderSettings_;
  }

  public boolean allowPrescaling() {
    return allowPrescaling_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    out.writeInt(viewId_);
    // The length prefix comes first: eight values take 4 + 8 × 8 = 68 bytes, and points_ must not
    // be null here.
    out.writeInt(points_.length);
    for (double point : points_) {
      out.writeDouble(point);
    }
    Ipp.StuffString(out, renderSettings_);
    out.writeBoolean(allowPrescaling_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    viewId_ = in.readInt();
    // The array is sized from the count just read, so that count must be the one stuff wrote.
    points_ = new double[in.readInt()];
    for (int i = 0; i < points_.length; i++) {
      points_[i] = in.readDouble();
    }
    renderSettings_ = Ipp.UnstuffString(in);
    allowPrescaling_ = in.readBoolean();
  }
}
