package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A value of the IPP wire: a message, a property or a struct. Each writes and reads its fields in
 * one order (see Ipp); reading fills an instance made by MessageHandler through the class's no-arg
 * constructor.
 */
public abstract class IppStruct {

  protected abstract void stuff(DataOutput out) throws IOException;

  protected abstract void unstuff(DataInput in) throws IOException;
}
