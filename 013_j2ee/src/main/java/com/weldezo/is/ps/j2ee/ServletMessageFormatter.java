package com.weldezo.is.ps.j2ee;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formats a log record for the servlet context log, which stamps its own time: the level, the
 * logger, the message and the stack trace of its throwable.
 */
class ServletMessageFormatter extends Formatter {

  @Override
  public String format(LogRecord record) {
    final StringWriter result = new StringWriter();
    final PrintWriter out = new PrintWriter(result);
    out.println(record.getLevel() + " " + record.getLoggerName() + ": " + formatMessage(record));
    if (record.getThrown() != null) {
      record.getThrown().printStackTrace(out);
    }
    out.close();
    return result.toString();
  }
}
