/*
 * Wraps a Function so that any Error or RuntimeException from the delegate is logged at SEVERE
 * with the message and parameter, then rethrown unchanged; results pass through untouched.
 */
package com.weldezo.is.util.callbacks;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

public class ErrorLoggingFunction<R, P> extends Function<R, P> {

  @NotNull
  private static final Logger LOGGER = Logger.getLogger(ErrorLoggingFunction.class.getName());
  @NotNull
  private final Function<R, P> delegate;
  @NotNull
  private final String errorMessage;

  @NotNull
  public static<R, P> Function<R, P> errorLoggingFunction(@NotNull String errorMessage, @NotNull Function<R, P> delegate) {
    return new ErrorLoggingFunction<>(errorMessage, delegate);
  }
  
  @Override
  @NotNull
  public R call(@NotNull final P param) {
    try {
      return delegate.call(param);
    } catch (ThreadDeath e) { throw e; } // always rethrow ThreadDeath per Thread.stop() javadoc
    catch (Error e) { //NOPMD
      // The text is errorMessage joined directly to param, e.g. "Failed for " and 42 give "Failed
      // for 42".
      LOGGER.log(Level.SEVERE, errorMessage + param, e);
      throw e;
    }
    catch (RuntimeException e) { //NOPMD
      LOGGER.log(Level.SEVERE, errorMessage + param, e);
      throw e;
    }
  }

  private ErrorLoggingFunction(@NotNull String errorMessage, @NotNull Function<R, P> delegate) {
    this.delegate = delegate;
    this.errorMessage = errorMessage;
  }
}
