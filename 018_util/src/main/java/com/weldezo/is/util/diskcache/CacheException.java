package com.weldezo.is.util.diskcache;

import com.weldezo.is.util.error.ApplicationException;

public class CacheException extends ApplicationException {
  private static final int CODE_BASE = 0;

  /**
   * These codes index MESSAGES after subtracting CODE_BASE, so their order must match that array.
   */
  public static final int ACCESS_CONFLICT = 0;
  public static final int STORAGE_ERROR = 1;
  public static final int INCOMPATIBLE_STATUS = 2;

  private static final String[] MESSAGES = {
    "Access conflict",
    "Storage error",
    "Incompatible status",
  };

  /**
   * Creates a new exception
   *
   * @param code  subclass-specific error code
   * @param msg   descriptive message
   * @param cause cause exception
   */
  public CacheException(int code, String msg, Throwable cause) {
    super(code, msg, cause);
  }

  @Override
  protected String getMessage(int code) {
    // A code outside 0..2 throws ArrayIndexOutOfBoundsException instead of returning a message.
    return MESSAGES[code - CODE_BASE];
  }
}
