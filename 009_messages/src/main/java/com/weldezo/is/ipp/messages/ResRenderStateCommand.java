/*
 * Carries a string array and a double array. The strings go through Ipp's helpers, and the doubles
 * are written as a count followed by the values.
 */
package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (ResRenderStateCommand) extends:InMessage
/**
 * The reply to ReqRenderStateCommand: the names and numbers the command answers, empty for most.
 */
public class ResRenderStateCommand extends InMessage {

  private String[] names_;
  private double[] numbers_;

  ResRenderStateCommand() {
  }

  public ResRenderStateCommand(int clientId, String[] names, double[] numbers, int tag) {
    super(clientId, tag);
    names_ = names;
    numbers_ = numbers;
  }

  public String[] names() {
    return names_;
  }

  public double[] numbers() {
    return numbers_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    Ipp.StuffStrings(out, names_);
    // numbers_ must be non-null; an empty array writes only a zero count. For {1.5, 2.0} this
    // writes 2 and then two eight-byte doubles, 20 bytes in all.
    out.writeInt(numbers_.length);
    for (double number : numbers_) {
      out.writeDouble(number);
    }
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    names_ = Ipp.UnstuffStrings(in);
    // The array is sized from the count read first, then filled in stream order.
    numbers_ = new double[in.readInt()];
    for (int i = 0; i < numbers_.length; i++) {
      numbers_[i] = in.readDouble();
    }
  }
}
