/*
 * Gives ServiceConnections that run a request through a ServiceEndpoint in memory: the caller
 * writes into a buffer obtained from getOutput, then getInput hands those bytes to the endpoint
 * and returns its reply as a readable stream.
 */
package com.weldezo.is.remoting;

import com.weldezo.is.util.Factory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Connections to an endpoint in the same process, for a ServiceInvocationHandler: the request is buffered and
 * handed to the endpoint when the reply is read, with no HTTP in between.
 */
public class LocalServiceEndpointInvoker<T> implements Factory<ServiceConnection> {

  @NotNull
  private final ServiceEndpoint<T> endpoint;

  public LocalServiceEndpointInvoker(@NotNull ServiceEndpoint<T> endpoint) {
    this.endpoint = endpoint;
  }

  @Override
  @NotNull
  public ServiceConnection getProduct() {
    return new ServiceConnection() {
      // Each connection owns one request buffer, shared by its getOutput and getInput.
      private final ByteArrayOutputStream request = new ByteArrayOutputStream();

      @NotNull
      public String getLocation() {
        return LocalServiceEndpointInvoker.this.toString();
      }

      @NotNull
      public DataInput getInput() throws IOException {
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        // Every call runs the endpoint again on whatever the buffer holds, so the request must be
        // written through getOutput before getInput is read.
        endpoint.service(new DataInputStream(new ByteArrayInputStream(request.toByteArray())),
                         new DataOutputStream(response));
        return new DataInputStream(new ByteArrayInputStream(response.toByteArray()));
      }

      @NotNull
      public DataOutput getOutput() {
        // Resetting makes a second getOutput start an empty request instead of appending to the
        // last one.
        request.reset();
        return new DataOutputStream(request);
      }
    };
  }

  @NotNull
  @Override
  public String toString() {
    return "local:" + endpoint;
  }
}
