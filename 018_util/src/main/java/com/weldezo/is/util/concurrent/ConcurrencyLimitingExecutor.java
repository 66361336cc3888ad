package com.weldezo.is.util.concurrent;

import com.weldezo.is.util.callbacks.Funx0;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;

import org.jetbrains.annotations.NotNull;

/**
 * Runs tasks in the calling thread, at most limit of them at a time; a task beyond the limit is
 * rejected rather than queued.
 */
public class ConcurrencyLimitingExecutor {
  private final String name;
  private final Semaphore permits;

  public ConcurrencyLimitingExecutor(@NotNull String name, int limit) {
    this.name = name;
    this.permits = new Semaphore(limit);
  }

  /**
   * @throws RejectedExecutionException when limit tasks are running already
   */
  public <T, E extends Throwable> T execute(@NotNull Funx0<T, E> task) throws E {
    if (!permits.tryAcquire())
      throw new RejectedExecutionException(name + ": concurrency limit reached");
    try {
      return task.call();
    }
    finally {
      permits.release();
    }
  }
}
