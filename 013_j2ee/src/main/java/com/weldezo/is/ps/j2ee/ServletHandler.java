package com.weldezo.is.ps.j2ee;

import java.util.logging.ErrorManager;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.servlet.ServletContext;

/**
 * Simple handler that writes formatted log records into the servlet context log
 * using <code>ServletContext.log(String)</code>.  The formatter's head is written
 * before the first message, and the formatter cannot be replaced.
 */
class ServletHandler extends Handler {
  private boolean doneHeader = false;
  private final ServletContext context;
  private static final String EMPTY_STRING = "";

  public ServletHandler(ServletContext context) {
    assert context != null;
    // super.setFormatter is called directly because this class's setFormatter ignores every call.
    super.setFormatter(new ServletMessageFormatter());
    this.context = context;
  }

  @Override
  public synchronized void publish(LogRecord record) {
    if (!isLoggable(record)) {
      return;
    }
    String msg;
    try {
      // Formatting happens before anything is written. A record that fails to format writes
      // nothing, not even the header.
      msg = getFormatter().format(record);
    } catch (Exception ex) {
      // We don't want to throw an exception here, but we
      // report the exception to any registered ErrorManager.
      reportError(null, ex, ErrorManager.FORMAT_FAILURE);
      return;
    }

    try {
      if (!doneHeader) {
        // The header goes through log() and has its trailing line breaks stripped. close() writes
        // head and tail directly, so they keep theirs.
        log(getFormatter().getHead(this));
        doneHeader = true;
      }
      log(msg);
    } catch (Exception ex) {
      // We don't want to throw an exception here, but we
      // report the exception to any registered ErrorManager.
      reportError(null, ex, ErrorManager.WRITE_FAILURE);
    }
  }

  @Override
  public void setFormatter(Formatter formatter) {
    // Ignore and leave ServletMessageFormatter in place
  }

  @Override
  public void flush() {
    // Nothing to do
  }

  @Override
  public synchronized void close() {
    try {
      if (!doneHeader) {
        // If nothing was ever published, the header is still written before the tail.
        context.log(getFormatter().getHead(this));
        doneHeader = true;
      }
      context.log(getFormatter().getTail(this));
    } catch (Exception ex) {
      // We don't want to throw an exception here, but we
      // report the exception to any registered ErrorManager.
      reportError(null, ex, ErrorManager.CLOSE_FAILURE);
    }
  }

  // Removes trailing EOL characters to avoid excessive blank lines
  // in the servlet log file.

  private void log(String message) {
    // This scans back from the end, so i becomes the length without trailing CR and LF characters.
    // Example: "abc\r\n" gives i=3 and logs "abc". An empty message, or one made only of line
    // breaks, ends with i=-1 and logs an empty string.
    int i = message.length();
    while (--i >= 0) {
      char c = message.charAt(i);
      if (c != '\r' && c != '\n') {
        i++;
        break;
      }
    }
    if (i >= 0) {
      context.log(message.substring(0, i));
    } else {
      context.log(EMPTY_STRING);
    }
  }
}
