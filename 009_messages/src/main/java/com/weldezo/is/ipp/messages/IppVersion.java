/*
 * Defines a low version of 10.0 and a high version of 10.7 as major/minor integer pairs.
 */
package com.weldezo.is.ipp.messages;

//CLASSDEF (IppVersion)
public class IppVersion {

  //# static const
  public static final int LowMajor = 0xa;     //# 10
  public static final int LowMinor = 0x0;     //# 0

    public static final int HighMajor = 0xa;     //# 10
    public static final int HighMinor = 7;          //# 7

}
