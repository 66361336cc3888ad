package com.weldezo.is.ps.j2ee.localization;

import com.weldezo.is.provider.ErrorDetailEnum;
import com.weldezo.is.util.error.ApplicationException;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.jetbrains.annotations.NotNull;

/**
 * The text of an error at a catalog's detail level: BRIEF and CENSORED the title (an application error's title,
 * else the message), DETAILED the message, VERBOSE the message and the stack trace.
 */
public class ErrorMessageBuilder {

  @NotNull
  public String getMessage(@NotNull Throwable reason, @NotNull ErrorDetailEnum detailLevel) {
    final String message = String.valueOf(reason.getMessage());
    switch (detailLevel) {
      case BRIEF:
      case CENSORED:
        return reason instanceof ApplicationException ? ((ApplicationException) reason).getTitle() : message;
      case DETAILED:
        return message;
      case VERBOSE:
        final StringWriter result = new StringWriter();
        final PrintWriter writer = new PrintWriter(result);
        writer.println(message);
        writer.println("Caused by: ");
        reason.printStackTrace(writer);
        writer.flush();
        return result.toString();
      default:
        throw new AssertionError(detailLevel);
    }
  }
}
