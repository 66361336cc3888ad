package com.weldezo.is.ipp.messages;

/**
 * A request, sent by the client to the image server.
 */
public abstract class OutMessage extends IppMessage {

  protected OutMessage() {
  }

  protected OutMessage(int clientId, int tag) {
    super(clientId, tag);
  }
}
