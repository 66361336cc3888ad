package com.weldezo.is.remoting;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * One exchange with a service: the request is written to getOutput, and getInput sends it and reads the reply.
 */
public interface ServiceConnection {

  @NotNull
  String getLocation();

  @NotNull
  DataInput getInput() throws IOException;

  @NotNull
  DataOutput getOutput() throws IOException;
}
