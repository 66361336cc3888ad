/*
 * Carries a text-rendering request for a view: RTF text, a default font name, x and y scale
 * factors, a font list, a text frame and attribute props. The constructor stores the caller's
 * arrays by reference, and the getters return those same arrays. stuff writes the fields as an
 * int, two strings, two doubles, an object array, an object and another object array, and unstuff
 * reads them back in that order, rebuilding the arrays with IppFont and IppProp elements.
 */
package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (ReqImageOpText) extends:OutMessage
/**
 * Renders RTF text into a view with its fonts, text frame and attributes (the Text* props).
 */
public class ReqImageOpText extends OutMessage {

  private int viewId_;
  private String text_;
  private String defaultFont_;
  private double xScale_;
  private double yScale_;
  private IppFont[] fonts_;
  private IppAteTextFrame frame_;
  private IppProp[] attributes_;

  ReqImageOpText() {
  }

  public ReqImageOpText(int clientId, int viewId, String text, String defaultFont, double xScale, double yScale, IppFont[] fonts, IppAteTextFrame frame, IppProp[] attributes, int tag) {
    super(clientId, tag);
    viewId_ = viewId;
    text_ = text;
    defaultFont_ = defaultFont;
    xScale_ = xScale;
    yScale_ = yScale;
    fonts_ = fonts;
    frame_ = frame;
    attributes_ = attributes;
  }

  public int viewId() {
    return viewId_;
  }

  public String text() {
    return text_;
  }

  public String defaultFont() {
    return defaultFont_;
  }

  public double xScale() {
    return xScale_;
  }

  public double yScale() {
    return yScale_;
  }

  public IppFont[] fonts() {
    return fonts_;
  }

  public IppAteTextFrame frame() {
    return frame_;
  }

  public IppProp[] attributes() {
    return attributes_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    out.writeInt(viewId_);
    Ipp.StuffString(out, text_);
    Ipp.StuffString(out, defaultFont_);
    out.writeDouble(xScale_);
    out.writeDouble(yScale_);
    Ipp.StuffObjects(out, fonts_);
    Ipp.StuffObject(out, frame_);
    Ipp.StuffObjects(out, attributes_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    // Each read follows the order of the writes in stuff; the class arguments tell Ipp which
    // element type to build.
    viewId_ = in.readInt();
    text_ = Ipp.UnstuffString(in);
    defaultFont_ = Ipp.UnstuffString(in);
    xScale_ = in.readDouble();
    yScale_ = in.readDouble();
    fonts_ = Ipp.UnstuffObjects(in, IppFont.class);
    frame_ = Ipp.UnstuffObject(in, IppAteTextFrame.class);
    attributes_ = Ipp.UnstuffObjects(in, IppProp.class);
  }
}
