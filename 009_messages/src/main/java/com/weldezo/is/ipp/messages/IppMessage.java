package com.weldezo.is.ipp.messages;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A request or reply of IPP: a 32-byte header, then the body of its fields. Header: client id at 0,
 * tag at 4 (a reply echoes its request's), message id at 8, body length at 12, and two 8-byte times
 * (milliseconds): when the request was received at 16 (0 in a request), when it was sent at 24.
 */
public abstract class IppMessage extends IppStruct {

  public static final int HEADER_SIZE = 32;

  private int clientId_;
  private int tag_;
  private byte[] body_;

  protected IppMessage() {
  }

  protected IppMessage(int clientId, int tag) {
    clientId_ = clientId;
    tag_ = tag;
  }

  public int clientId() {
    return clientId_;
  }

  public int tag() {
    return tag_;
  }

  public void stuffClientId(int clientId) {
    clientId_ = clientId;
  }

  public void stuffTag(int tag) {
    tag_ = tag;
  }

  public int messageId() {
    return MessageHandler.messageId(getClass());
  }

  public byte[] headBuffer() {
    byte[] head = new byte[HEADER_SIZE];
    Ipp.StuffInt(head, 0, clientId_);
    Ipp.StuffInt(head, 4, tag_);
    Ipp.StuffInt(head, 8, messageId());
    Ipp.StuffInt(head, 12, bodyBuffer().length);
    Ipp.StuffLong(head, 24, System.currentTimeMillis());
    return head;
  }

  /**
   * The fields are encoded once; a message is not changed after it is made, but for its header.
   */
  public byte[] bodyBuffer() {
    if (body_ == null) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try {
        stuff(new DataOutputStream(bytes));
      } catch (IOException e) {
        throw new AssertionError(e);
      }
      body_ = bytes.toByteArray();
    }
    return body_;
  }

  /**
   * Fills this message from a received header's client and tag and its body.
   */
  public void process(int clientId, int tag, byte[] body) throws IOException {
    clientId_ = clientId;
    tag_ = tag;
    unstuff(new DataInputStream(new ByteArrayInputStream(body)));
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[client " + clientId_ + ", tag " + Integer.toHexString(tag_) + ']';
  }
}
