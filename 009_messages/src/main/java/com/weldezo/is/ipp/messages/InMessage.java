package com.weldezo.is.ipp.messages;

/**
 * A reply, sent by the image server to the client.
 */
public abstract class InMessage extends IppMessage {

  protected InMessage() {
  }

  protected InMessage(int clientId, int tag) {
    super(clientId, tag);
  }
}
