/*
 * Drives a ThrottlingExecutor named "test" with two caller threads whose tasks block on a latch.
 * It checks that a third call is refused with an IllegalStateException whose message starts with
 * "test: 2", and that both blocked calls return "done" once released. It also checks that a task's
 * IOException reaches the caller as the cause of an InvocationTargetException, with the overlap
 * back at 0.
 */
package com.weldezo.is.util.concurrent;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ThrottlingExecutorTest {

  @Test
  public void runsOneAtATimeQueuesOneRefusesTheNextAndHandsOnFailures() throws Exception {
    final ThrottlingExecutor executor = new ThrottlingExecutor("test", 1, 1);
    final CountDownLatch release = new CountDownLatch(1);
    final ExecutorService callers = Executors.newFixedThreadPool(2);
    final Callable<String> blocked = new Callable<String>() {
      public String call() throws Exception {
        return executor.execute(new Callable<String>() {
          public String call() throws InterruptedException {
            release.await();
            return "done";
          }
        });
      }
    };
    final Future<String> running = callers.submit(blocked);
    final Future<String> queued = callers.submit(blocked);
    // Waits at most 100 times 10 ms for both callers to be inside the executor, so that the
    // refusal below is checked while two calls are in it.
    for (int i = 0; i < 100 && executor.getOverlap() < 2; i++) {
      Thread.sleep(10);
    }
    try {
      // Refused before running, so the blocked task passed here never calls execute itself.
      executor.execute(blocked);
      fail();
    } catch (IllegalStateException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("test: 2"));
    }
    release.countDown();
    assertEquals("done", running.get(5, TimeUnit.SECONDS));
    assertEquals("done", queued.get(5, TimeUnit.SECONDS));
    callers.shutdown();

    try {
      executor.execute(new Callable<String>() {
        public String call() throws IOException {
          throw new IOException("failed");
        }
      });
      fail();
    } catch (InvocationTargetException e) {
      assertEquals("failed", e.getCause().getMessage());
    }
    assertEquals(0, executor.getOverlap());
  }
}
