package com.weldezo.is.util.concurrent;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.jetbrains.annotations.NotNull;

/**
 * Runs tasks on its own threads while the caller waits: at most maxPending at a time, with at most
 * maxQueued more waiting for their turn; a task beyond those is refused.
 */
public class ThrottlingExecutor {
  @NotNull
  private final String name;
  @NotNull
  private final ExecutorService threads;
  private int maxQueued;
  private int maxPending;
  private int running;
  private int overlap;

  public ThrottlingExecutor(@NotNull final String name, int maxQueued, int maxPending) {
    this.name = name;
    this.maxQueued = maxQueued;
    this.maxPending = maxPending;
    threads = Executors.newCachedThreadPool(new ThreadFactory() {
      public Thread newThread(@NotNull Runnable task) {
        final Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        return thread;
      }
    });
  }

  /**
   * @throws IllegalStateException     when maxPending tasks run and maxQueued wait already
   * @throws InvocationTargetException holding what the task threw
   */
  public <T> T execute(@NotNull Callable<T> task) throws InterruptedException, InvocationTargetException {
    synchronized (this) {
      if (overlap >= maxPending + maxQueued) {
        throw new IllegalStateException(name + ": " + overlap + " tasks running or queued");
      }
      overlap++;
    }
    try {
      synchronized (this) {
        while (running >= maxPending) {
          wait();
        }
        running++;
      }
      try {
        return threads.submit(task).get();
      } catch (ExecutionException e) {
        throw new InvocationTargetException(e.getCause());
      } finally {
        synchronized (this) {
          running--;
          notifyAll();
        }
      }
    } finally {
      synchronized (this) {
        overlap--;
      }
    }
  }

  /**
   * The tasks running or waiting now.
   */
  public synchronized int getOverlap() {
    return overlap;
  }

  public synchronized int getMaxQueued() {
    return maxQueued;
  }

  public synchronized void setMaxQueued(int maxQueued) {
    this.maxQueued = maxQueued;
  }

  public synchronized int getMaxPending() {
    return maxPending;
  }

  public synchronized void setMaxPending(int maxPending) {
    this.maxPending = maxPending;
    notifyAll();
  }
}
