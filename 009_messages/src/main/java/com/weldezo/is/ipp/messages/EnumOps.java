package com.weldezo.is.ipp.messages;

/**
 * The lookups of a generated constant class (IppPropId, IppPropType): names and values of its
 * int constants.
 */
public interface EnumOps {

  int minValue();

  int maxValue();

  int value(String s);

  String string(int e);

  String[] strings();
}
