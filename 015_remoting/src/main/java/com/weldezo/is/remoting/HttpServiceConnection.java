/*
 * Exchanges one request per call pair with a fixed URL over HTTP POST and hands back the whole
 * reply as a DataInput. A caller first takes getOutput, which clears a per-connection byte buffer,
 * writes the request into it, then calls getInput, which posts the buffered bytes and reads the
 * reply. The factory builds one HttpClient with a multithreaded connection manager and shares it
 * among every connection it produces, while each connection keeps its own buffer.
 */
package com.weldezo.is.remoting;

import com.weldezo.is.util.ConversionUtil;
import com.weldezo.is.util.Factory;
import com.weldezo.is.util.IOUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.jetbrains.annotations.NotNull;

public class HttpServiceConnection implements ServiceConnection {

  /**
   * Holds the request bytes between getOutput and getInput; getInput does not clear it, so calling
   * getInput twice posts the same request again.
   */
  private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

  @NotNull
  private final HttpClient httpClient;

  @NotNull
  private final URL serviceUrl;


  @NotNull
  public static Factory<ServiceConnection> httpServiceConnectionFactory(@NotNull URL serviceUrl,
                                                                        long connectTimeout,
                                                                        long readTimeout) {
    // Defaults to 40 connections per host and 40 in total.
    return httpServiceConnectionFactory(serviceUrl, connectTimeout, readTimeout, 40, 40);
  }

  @NotNull
  public static Factory<ServiceConnection> httpServiceConnectionFactory(@NotNull final URL serviceUrl,
                                                                        long connectTimeout,
                                                                        long readTimeout,
                                                                        int maxConnectionsPerHost,
                                                                        int maxTotalConnections) {
    final HttpClientParams params = new HttpClientParams();

    // connectTimeout serves twice: as the wait for a free pooled connection here and as the TCP
    // connect timeout below, while readTimeout becomes the socket read timeout.
    params.setConnectionManagerTimeout(connectTimeout);
    params.setSoTimeout(ConversionUtil.toInt(readTimeout));

    MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
    HttpConnectionManagerParams connectionParams = connectionManager.getParams();
    connectionParams.setDefaultMaxConnectionsPerHost(maxConnectionsPerHost);
    connectionParams.setMaxTotalConnections(maxTotalConnections);
    connectionParams.setTcpNoDelay(true); // disable Nagle's algorithm
    connectionParams.setConnectionTimeout(ConversionUtil.toInt(connectTimeout));
    // Built once per factory call, so the pool limits apply across all connections this factory
    // hands out.
    final HttpClient httpClient = new HttpClient(params, connectionManager);

    return new Factory<ServiceConnection>() {
      @Override
      @NotNull
      public ServiceConnection getProduct() {
        return new HttpServiceConnection(httpClient, serviceUrl);
      }

      @NotNull
      @Override
      public String toString() {
        return String.valueOf(serviceUrl);
      }
    };
  }

  @NotNull
  @Override
  public String toString() {
    return String.valueOf(serviceUrl);
  }

  @Override
  @NotNull
  public String getLocation() {
    return serviceUrl.toString();
  }

  @Override
  @NotNull
  public DataInput getInput() throws IOException {
    PostMethod postMethod = new PostMethod(serviceUrl.toString());

    try {
      postMethod.setRequestEntity(new ByteArrayRequestEntity(buffer.toByteArray()));
      httpClient.executeMethod(postMethod);

      InputStream responseStream = postMethod.getResponseBodyAsStream();

      // The body is copied fully into memory before the finally block releases the connection back
      // to the pool, since the returned stream must stay readable after the release.
      byte[] response = IOUtil.readBytes(responseStream);
      return new DataInputStream(new ByteArrayInputStream(response));
    } finally {
      postMethod.releaseConnection();
    }
  }

  @Override
  @NotNull
  public DataOutput getOutput() throws IOException {
    // Discards the previous request's bytes, so each exchange must start here before writing.
    buffer.reset();
    return new DataOutputStream(buffer);
  }

  private HttpServiceConnection(@NotNull HttpClient httpClient, @NotNull URL serviceUrl) {
    this.httpClient = httpClient;
    this.serviceUrl = serviceUrl;
  }

}
