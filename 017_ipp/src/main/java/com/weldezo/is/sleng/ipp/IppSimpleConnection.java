/*
 * Runs a blocking client for a framed binary message protocol over one TCP socket, handling one
 * request and its reply at a time. The constructor opens the socket and performs a connect
 * handshake through send, then keeps the client id from the reply. Each send stamps the request
 * with that client id and the calling thread's id as a tag, writes its head and body, then reads a
 * fixed 32-byte header and a body of the declared length. It then builds the reply from the
 * header's message id. Error replies become exceptions, while I/O failures or a tag mismatch close
 * the socket and leave the connection permanently closed.
 */
package com.weldezo.is.sleng.ipp;

import com.weldezo.is.ipp.messages.ErrMessage;
import com.weldezo.is.ipp.messages.InMessage;
import com.weldezo.is.ipp.messages.Ipp;
import com.weldezo.is.ipp.messages.IppProp;
import com.weldezo.is.ipp.messages.MessageHandler;
import com.weldezo.is.ipp.messages.OutMessage;
import com.weldezo.is.ipp.messages.ReqClientConnect;
import com.weldezo.is.ipp.messages.ReqImageOpText;
import com.weldezo.is.ipp.messages.ResClientConnect;
import com.weldezo.is.util.ThreadUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IppSimpleConnection implements IppConnection {
  @NotNull
  private static final Logger LOGGER = Logger.getLogger(IppSimpleConnection.class.getName());

  /**
   * Header layout as read below: client at offset 0, tag at 4, message id at 8, body length at 12,
   * then two time fields at 16 and 24.
   */
  private static final int HEADER_SIZE = 32;

  /**
   * Bodies up to this size are read into one exactly sized array; larger ones are accumulated
   * chunk by chunk.
   */
  private static final int READ_CHUNK_SIZE = 8192;

  /**
   * Holds the calling thread only while send runs and is cleared in its finally block; volatile
   * because toString and getCurrentWorker may read it from other threads.
   */
  @Nullable
  private volatile Thread workerThread;

  private final String host;
  private final int port;
  private final int clientId;
  /**
   * Reused for every reply header, so two receives must never run at once on one connection.
   */
  private final byte[] header = new byte[HEADER_SIZE];
  private final Socket socket;
  private final DataInputStream in;
  private final DataOutputStream out;
  private long bytesReceived;
  private long bytesSent;
  /**
   * Set by dispose and never reset, so a closed connection stays closed.
   */
  private volatile boolean closed;

  /**
   * Dumps a request and its properties, sorted, as text.
   */
  @Deprecated
  @NotNull
  public static String requestToString(@NotNull OutMessage message) {
    StringBuilder builder = new StringBuilder();
    builder.append("==> ").append(message).append('\n');
    List<String> propList = new ArrayList<>();
    try {
      // the property array is a private field, read reflectively
      Field field;
      // ReqImageOpText keeps its properties under a different private field; if the expected field
      // is absent, NoSuchFieldException leaves only the first line in the result.
      if (message instanceof ReqImageOpText) {
        field = message.getClass().getDeclaredField("attributes_");
      } else {
        field = message.getClass().getDeclaredField("props_");
      }
      field.setAccessible(true);
      IppProp[] props = (IppProp[]) field.get(message);
      if (props != null) {
        for (IppProp prop : props) {
          StringBuilder buf = new StringBuilder();
          String name = prop.getName();
          Object value = prop.getValue();
          buf.append("==>  ");
          buf.append(name).append(" : ");
          // Integer values print in hex, so 255 appears as "ff".
          if (value instanceof Integer) {
            String hexValue = Integer.toHexString((Integer) value);
            buf.append(hexValue);
          } else {
            buf.append(value);
          }
          buf.append('\n');
          propList.add(buf.toString());
        }
        // Whole lines are sorted, which orders properties by name text and then by value.
        Collections.sort(propList);
        for (String prop : propList) {
          builder.append(prop);
        }
      }
    } catch (NoSuchFieldException e) {
      // ignore
    } catch (IllegalAccessException e) {
      throw new AssertionError(e);
    }
    return builder.toString();
  }

  public IppSimpleConnection(String host, int port, int timeout) throws IppAccessException {
    assert host != null;
    this.host = host;
    this.port = port;
    try {
      socket = new Socket(this.host, this.port);
      socket.setTcpNoDelay(true);
      // The timeout applies to every blocking read, so a silent server surfaces as an IOException
      // inside send.
      socket.setSoTimeout(timeout);
      in = new DataInputStream(socket.getInputStream());
      out = new DataOutputStream(socket.getOutputStream());
      ReqClientConnect request = new ReqClientConnect(0, 0, 10, 7, 10, null, false, 0);
      // The handshake runs through send before clientId is assigned, so this first request carries
      // the default client id of 0.
      ResClientConnect response = (ResClientConnect) send(request);
      clientId = response.clientId();
    } catch (IOException e) {
      // Only socket creation or setup failures land here; handshake I/O errors are already wrapped
      // by send.
      IppConnectionException exception = new IppConnectionException(2, e);
      exception.setProperty("host", host);
      exception.setProperty("port", String.valueOf(port));
      throw exception;
    } catch (IppAccessException e) {
      // An error reply or wrapped failure from the handshake closes the socket before the
      // exception propagates.
      dispose();
      throw e;
    }
  }

  @NotNull
  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public boolean isClosed() {
    return closed;
  }

  @NotNull
  public String toString() {
    String threadName = ThreadUtil.toString(workerThread);
    String objId = Integer.toHexString(System.identityHashCode(this));
    return host + ':' + port + '[' + objId + "][" + threadName + ']';
  }

  @NotNull
  public InMessage send(@NotNull OutMessage request) throws IppAccessException {
    assert !closed : "connection closed: " + this;
    assert workerThread == null;
    // The worker is recorded so the tag check in receiveMessage and toString both refer to this
    // thread.
    workerThread = Thread.currentThread();
    try {
      try {
        sendMessage(request);
        InMessage response = receiveMessage();
        if (response instanceof ErrMessage) {
          // An error reply is thrown as an exception but leaves the socket open, so the connection
          // remains usable.
          throw IppAccessExceptionFactory.create((ErrMessage) response);
        }
        return response;
      } catch (IOException e) {
        // Any I/O failure mid-exchange leaves the stream position unknown, so the connection is
        // closed rather than reused.
        dispose();
        IppConnectionException wrapper = new IppConnectionException(0, e);
        wrapper.setProperty("request", String.valueOf(request));
        wrapper.setProperty("channel", toString());
        throw wrapper;
      }
    } finally {
      workerThread = null;
    }
  }

  public void dispose() {
    try {
      // The flag is set before closing, so isClosed reports true even if close throws.
      closed = true;
      socket.close();
    } catch (IOException e) {
      LOGGER.log(Level.SEVERE, "Failed to close IPP connection", e);
    }
  }

  public void okToChangeConnection() {
    // do nothing
  }

//=============================================================================
// Utils
//=============================================================================

  /**
   * Send a message to an IPP.
   */
  private void sendMessage(OutMessage message) throws IOException {
    message.stuffClientId(clientId);
    // The thread id is narrowed to int; receiveMessage narrows the same way, so both values
    // compare equal.
    message.stuffTag((int) Thread.currentThread().getId());
    byte[] head = message.headBuffer();
    write(out, head);
    byte[] body = message.bodyBuffer();
    write(out, body);
    out.flush();
  }

  /**
   * Receive a message from an IPP.
   */
  private InMessage receiveMessage() throws IOException, IppConnectionException {
    InMessage message;
    int expectedTag = (int) Thread.currentThread().getId();

    read(in, header);
    int client = Ipp.UnstuffInt(header, 0);
    int tag = Ipp.UnstuffInt(header, 4);
    int messageID = Ipp.UnstuffInt(header, 8);
    // A reply with another tag belongs to a different request, so the connection is closed and the
    // mismatch is reported in hex.
    if (tag != expectedTag) {
      dispose();
      IppConnectionException e = new IppConnectionException(5, null);
      e.setProperty("expected", Integer.toHexString(expectedTag));
      e.setProperty("received", Integer.toHexString(tag));
      e.setProperty("messageID", Integer.toHexString(messageID));
      throw e;
    }
    int length = Ipp.UnstuffInt(header, 12);
    long receivedTime = Ipp.UnstuffInt(header, 16);
    long sentTime = Ipp.UnstuffInt(header, 24);
    // A negative length from a corrupt header becomes an IOException, which send turns into a
    // connection failure and a close.
    if (length < 0) {
      throw new IOException("Invalid IPP message length: " + length);
    }
    byte[] buffer = read(in, length);
    // The message id from the header picks the reply type, which then parses the body.
    message = MessageHandler.allocateIncomingMessage(messageID);
    message.process(client, 0, buffer);

    return message;
  }

  /**
   * Fills the whole buffer from the stream, failing on end of stream.
   */
  void read(InputStream in, byte[] buffer)
      throws IOException {
    // A single read may return fewer bytes than requested, so this loops until the buffer is full;
    // an empty buffer returns at once.
    for (int index = 0; index < buffer.length; ) {
      int cnt = in.read(buffer, index, buffer.length - index);
      if (cnt == -1) {
        throw new EOFException();
      }
      bytesReceived += cnt;
      index += cnt;
    }
  }

  /**
   * Reads exactly the given number of bytes, growing the buffer only as data arrives.
   */
  private byte[] read(InputStream in, int length) throws IOException {
    if (length <= READ_CHUNK_SIZE) {
      byte[] buffer = new byte[length];
      read(in, buffer);
      return buffer;
    }
    // For a 20000-byte body, reads of at most 8192, 8192 and 3616 bytes are taken, so a bogus huge
    // length ends in EOFException instead of a large upfront allocation.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream(READ_CHUNK_SIZE);
    byte[] chunk = new byte[READ_CHUNK_SIZE];
    int remaining = length;
    while (remaining > 0) {
      int cnt = in.read(chunk, 0, Math.min(chunk.length, remaining));
      if (cnt == -1) {
        throw new EOFException();
      }
      bytesReceived += cnt;
      bytes.write(chunk, 0, cnt);
      remaining -= cnt;
    }
    return bytes.toByteArray();
  }

  void write(OutputStream out, byte[] buffer)
      throws IOException {
    out.write(buffer);
    // Counts every byte handed to the stream, head and body alike.
    bytesSent += buffer.length;
  }

  @Nullable
  public Thread getCurrentWorker() {
    return workerThread;
  }
}
