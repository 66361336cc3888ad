/*
 * Carries the five strings of a font and then its two flags over IPP. stuff and unstuff must keep
 * this exact order, since the only thing on the wire that marks where a field ends is the length
 * before each string.
 */
package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (IppFont) extends:IppStruct
/**
 * A font of a text op: its name, PostScript name, and the font, metrics and kerning files the server reads.
 */
public class IppFont extends IppStruct {

  private String name_;
  private String postscriptName_;
  private String fontPath_;
  private String metricsPath_;
  private String kerningPath_;
  private boolean bold_;
  private boolean italic_;

  /**
   * The empty instance that MessageHandler.allocate makes before unstuff fills it.
   */
  IppFont() {
  }

  public IppFont(String name, String postscriptName, String fontPath, String metricsPath, String kerningPath, boolean bold, boolean italic) {
    name_ = name;
    postscriptName_ = postscriptName;
    fontPath_ = fontPath;
    metricsPath_ = metricsPath;
    kerningPath_ = kerningPath;
    bold_ = bold;
    italic_ = italic;
  }

  public String name() {
    return name_;
  }

  public String postscriptName() {
    return postscriptName_;
  }

  public String fontPath() {
    return fontPath_;
  }

  public String metricsPath() {
    return metricsPath_;
  }

  public String kerningPath() {
    return kerningPath_;
  }

  public boolean bold() {
    return bold_;
  }

  public boolean italic() {
    return italic_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    // Each string is an int length, -1 for null, followed by its UTF-8 bytes; a name of "Serif"
    // takes 4 + 5 = 9 bytes.
    Ipp.StuffString(out, name_);
    Ipp.StuffString(out, postscriptName_);
    Ipp.StuffString(out, fontPath_);
    Ipp.StuffString(out, metricsPath_);
    Ipp.StuffString(out, kerningPath_);
    // Each boolean takes one byte, so the two flags close the body with two bytes.
    out.writeBoolean(bold_);
    out.writeBoolean(italic_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    name_ = Ipp.UnstuffString(in);
    postscriptName_ = Ipp.UnstuffString(in);
    fontPath_ = Ipp.UnstuffString(in);
    metricsPath_ = Ipp.UnstuffString(in);
    kerningPath_ = Ipp.UnstuffString(in);
    bold_ = in.readBoolean();
    italic_ = in.readBoolean();
  }
}
