package com.weldezo.is.remoting;

import org.jetbrains.annotations.Nullable;

/**
 * A remote service could not be reached or did not answer in its own format. It is an Error so that a Proxy passes
 * it to the caller as it is, whatever the service interface declares.
 */
public class RemoteConnectionError extends Error {

  public RemoteConnectionError(String message, @Nullable Throwable cause) {
    super(message, cause);
  }
}
