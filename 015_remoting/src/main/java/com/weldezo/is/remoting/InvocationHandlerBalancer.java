package com.weldezo.is.remoting;

import com.weldezo.is.util.callbacks.ExecutionUtil;
import com.weldezo.is.util.callbacks.Prox1;
import com.weldezo.is.util.collections.CollectionUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class wraps a set of {@link InvocationHandler}s which actually implement access to services, and blacklisting
 * mechanism which temporarily excludes handlers on failures.
 */
public class InvocationHandlerBalancer implements InvocationHandler {

  @NotNull
  private static final Logger LOGGER = Logger.getLogger(InvocationHandlerBalancer.class.getName());


  /**
   * Number of failed attempts a connection is allowed before it gets blacklisted with a timeout.
   */
  private final int numRetries;

  /**
   * An initial period of time during which a newly blacklisted connection is disabled.
   */
  private final long initialTimeout;

  /**
   * A maximum period of time during which connection is disabled, used to limit exponentially grows timeout.
   */
  private final long maxTimeout;


  @NotNull
  private final List<HandlerWrapper> delegates;

  /**
   * Round-robin position shared by all callers, guarded by the delegates list's monitor.
   */
  private int index;


  /**
   * Creates a configured connection dispatcher.
   *
   * @param numRetries     amount of retries to try for the freshly blacklisted connection.
   * @param initialTimeout a timeout, after which freshly blacklisted connection is retried the first time. Doubles after every subsequent error.
   * @param maxTimeout     maximum timeout for a blacklisted connection.
   * @param delegates      connection invocation handlers to schedule execution.
   * @return configured connection dispatcher.
   */
  @NotNull
  public static InvocationHandlerBalancer invocationHandlerBalancer(int numRetries,
                                                                    long initialTimeout,
                                                                    long maxTimeout,
                                                                    @NotNull final InvocationHandler... delegates) {
    return new InvocationHandlerBalancer(numRetries, initialTimeout, maxTimeout, delegates);
  }

  @Override
  public Object invoke(@NotNull final Object proxy, @NotNull final Method method, @Nullable final Object[] args)
          throws Throwable {
    RemoteConnectionError error = null;
    // Each RemoteConnectionError blacklists the failing wrapper and moves on to the next healthy
    // one. Any other exception is thrown at once, without trying the others.
    HandlerWrapper delegate = getDelegate();

    while (delegate != null) {
      try {
        return delegate.invoke(proxy, method, args);
      } catch (RemoteConnectionError e) {
        error = e;
        delegate = getDelegate();
      }
    }
    // A null error means no delegate was available even for the first try. This includes the case
    // of no delegates when assertions are off.
    if (error == null) {
      String message = "no more healthy catalog connections left (either none were defined or all are blacklisted)";
      throw new RemoteConnectionError(message, null);
    } else {
      throw error;
    }
  }

  /**
   * Creates a connection dispatcher, which for each invocation of {@code invoke} method, invokes the <b>next</b>
   * non-blacklisted delegate in round-robin order.
   * <p/>
   * If execution of a handler leads to an error, then the next alive handler is picked up for the execution, with
   * no failed handler participating the race.
   * <p/>
   * A failed handler is excluded from execution until it is validated again via {@link #unBlackList}. Its
   * blacklisting timeout is doubled for every subsequent error and reset for every successful call; it is limited
   * by {@code maxTimeout}.
   *
   * @param numRetries     amount of retries to try for the freshly blacklisted connection.
   * @param initialTimeout a timeout, after which freshly blacklisted connection is retried the first time. Doubles after every subsequent error.
   * @param maxTimeout     maximum timeout for a blacklisted connection.
   * @param delegates      connection invocation handlers to schedule execution.
   */
  private InvocationHandlerBalancer(int numRetries,
                                    long initialTimeout, long maxTimeout,
                                    @NotNull final InvocationHandler... delegates) {
    // Checked only with assertions enabled. With no delegates, getDelegate returns null without
    // calling nextDelegate, so the modulo never divides by zero.
    assert delegates.length > 0 : "at least one delegate must be specified";

    // These must be set before the wrappers below are built, because each HandlerWrapper reads
    // numRetries to initialise its timeout.
    this.numRetries = numRetries;
    this.initialTimeout = initialTimeout;
    this.maxTimeout = maxTimeout;

    final List<HandlerWrapper> buffer = CollectionUtil.list(delegates.length);
    for (InvocationHandler handler : delegates) {
      buffer.add(new HandlerWrapper(handler));
    }
    this.delegates = Collections.unmodifiableList(buffer);
  }

  /**
   * Returns the next delegate that is not blacklisted, or {@code null} if all of them are.
   */
  @Nullable
  private HandlerWrapper getDelegate() {
    // Takes at most size() steps from the shared index. Other threads advance the same index, so a
    // single call may skip a delegate.
    for (int i = delegates.size(); i > 0; i--) {
      HandlerWrapper delegate = nextDelegate();
      synchronized (delegate) {
        // An accessibleTime of 0 means healthy. Any other value, even one in the past, keeps the
        // delegate out until a successful call resets it.
        if (delegate.accessibleTime == 0) {
          return delegate;
        }
      }
    }
    return null;
  }

  /**
   * Checks for whether blacklisted connections are ready to be released and tries to invoke a validation method
   * to ensure that the connection is still alive. Validation failures are ignored.
   *
   * @param validator a callback used for validation of the chosen blacklisted connection.
   */
  public void unBlackList(@NotNull Prox1<InvocationHandler, ?> validator) {
    long time = System.currentTimeMillis();
    for (HandlerWrapper delegate : delegates) {
      synchronized (delegate) {
        // Non-zero and due. The validator goes through the wrapper, so success clears the
        // blacklist and failure extends it. The monitor is held throughout, so getDelegate calls
        // reaching this delegate wait.
        if (delegate.accessibleTime <= time && delegate.accessibleTime != 0) {
          LOGGER.log(Level.WARNING, "Retrying blacklisted connection " + delegate.delegate + " accessible from: " + new Date(delegate.accessibleTime) + " (" + delegate.accessibleTime + ')');
          ExecutionUtil.doQuietly(validator.partial(delegate));
        }
      }
    }
  }

  @NotNull
  private HandlerWrapper nextDelegate() {
    synchronized (delegates) {
      HandlerWrapper delegate = delegates.get(index);
      index = (index + 1) % delegates.size();
      return delegate;
    }
  }

  private class HandlerWrapper implements InvocationHandler {

    @NotNull
    private final InvocationHandler delegate;

    /**
     * Example with numRetries 2, initialTimeout 1000 and maxTimeout 8000: successive failures set
     * timeout to -1, 0, 1000, 2000, 4000, 8000, 8000.
     */
    private long timeout = -numRetries;
    private long accessibleTime;


    HandlerWrapper(@NotNull final InvocationHandler delegate) {
      this.delegate = delegate;
    }

    @Override
    public Object invoke(@NotNull final Object proxy, @NotNull final Method method, @Nullable final Object[] args)
            throws Throwable {
      try {
        Object result = delegate.invoke(proxy, method, args);
        unBlacklist();
        return result;
      } catch (RemoteConnectionError e) {
        LOGGER.log(Level.WARNING, "Remote invocation failed", e);
        blacklist();
        throw e;
      }
    }

    private void blacklist() {
      long time = System.currentTimeMillis();
      StringBuilder message = new StringBuilder();
      message.append(delegate).append(' ');
      synchronized (this) {
        if (accessibleTime <= time) { // avoid multiple timeout increases if more that one concurrent thread calls this handler (if a handler is not yet blacklisted)
          if (timeout < 0) {
            timeout++; // a negative timeout counts the remaining attempts
            message.append("failed, ").append(-timeout).append(" attemts left. ");
          } else {
            // Doubling a timeout of 0 gives 0, so the max raises it to initialTimeout.
            timeout = Math.min(Math.max(timeout * 2, initialTimeout), maxTimeout);
            message.append("blacklisted for ").append(timeout).append(" ms. ");
          }
          // While retries remain, timeout is at most 0, so accessibleTime is already due and the
          // next unBlackList pass retries the wrapper.
          accessibleTime = time + timeout;
        } else {
          message.append("is already blacklisted with pending timeout of ").append(timeout).append(". Timeout is left unchanged.");
        }
        message.append(" Next accessible time: ").append(new Date(accessibleTime)).append(" (").append(accessibleTime).append(')');
      }
      LOGGER.log(Level.WARNING, message.toString());
    }

    private void unBlacklist() {
      boolean result;
      synchronized (this) {
        // Logged only if the handler had reached a positive blacklist timeout.
        result = timeout > 0;
        timeout = -numRetries;
        accessibleTime = 0;
      }
      if (result) {
        LOGGER.log(Level.WARNING, delegate + " unBlacklisted");
      }
    }
  }
}
