package com.weldezo.is.util.callbacks;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/** Simplifies execution of procedures and such
 *
 */
public class ExecutionUtil {

  @NotNull
  private static final Logger LOGGER = Logger.getLogger(ExecutionUtil.class.getName());

  /**
   * Any failure becomes an AssertionError, so callers declare no checked exceptions.
   */
  @NotNull
  public static<T> T runNoThrow(@NotNull Funx0<T, ?> block) {
    try {
      return block.call();
    } catch (ThreadDeath e) { throw e; } // always rethrow ThreadDeath per Thread.stop() javadoc
    catch (Throwable e) {
      LOGGER.log(Level.SEVERE, "Failed to execute " + block, e);
      throw new AssertionError(e);
    }
  }

  /**
   * The block's result is discarded.
   */
  public static<T, E extends Exception> void withWriteLock(ReadWriteLock lock, Funx0<T, E> block) throws E {
    Lock writeLock = lock.writeLock();
    writeLock.lock();
    try {
      block.call();
    } finally {
      writeLock.unlock();
    }
  }

  public static<T, E extends Exception> T withReadLock(ReadWriteLock lock, Funx0<T, E> block) throws E {
    Lock readLock = lock.readLock();
    readLock.lock();
    try {
      return block.call();
    } finally {
      readLock.unlock();
    }
  }

  /**
   * The previous loader is restored even when proc throws, so nested calls unwind correctly.
   */
  public static<T, E extends Exception> T withClassLoader(ClassLoader classLoader, Funx0<T, E> proc) throws E {
    Thread thread = Thread.currentThread();
    ClassLoader savedClassLoader = thread.getContextClassLoader();
    thread.setContextClassLoader(classLoader);
    try {
       return proc.call();
    }
    finally {
      thread.setContextClassLoader(savedClassLoader);
    }
  }

  public static<E extends Exception>  void withClassLoader(ClassLoader classLoader, Prox0<E> proc) throws E {
    Thread thread = Thread.currentThread();
    ClassLoader savedClassLoader = thread.getContextClassLoader();
    thread.setContextClassLoader(classLoader);
    try {
      proc.call();
    }
    finally {
      thread.setContextClassLoader(savedClassLoader);
    }
  }

  /**
   * Performs cleanup task ignoring any {@link Exception} that the task might raise.
   * Kind of 'finally' block in a form of a function.
   */
  public static <R> Option<R> doQuietly(Funx0<R,? extends Throwable> f) {
      try {
          // A null result also yields none, so none does not by itself mean failure.
          return Option.some(f.call());
      }
      catch (ThreadDeath e) {
          throw e;
      }
      //we must silently ignore both runtime and checked exceptions
      //as well as assertion errors and so on
      //cleanup tasks must never interrupt primary task being executed
      catch (Throwable e) { //NOPMD
          LOGGER.log(Level.SEVERE, "Cleanup failed", e);
          return Option.none();
      }
  }

  /**
   * Each task runs even if earlier ones fail. Prox0 returns null, so results are dropped.
   */
  public static void doQuietly(final Prox0<? extends Throwable> f1,
                               final Prox0<? extends Throwable> f2,
                               final Prox0<? extends Throwable> ... more) {
    doQuietly(f1);
    doQuietly(f2);
    for (Prox0<?> task : more) {
      doQuietly(task);
    }
  }
}
