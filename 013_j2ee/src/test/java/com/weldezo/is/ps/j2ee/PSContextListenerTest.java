/*
 * Starts the web application with a handler collecting the listener's log messages, checks the
 * /ping answers, and after close checks the logged start, environment and stop messages.
 */
package com.weldezo.is.ps.j2ee;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PSContextListenerTest {

  @Test
  public void startsAnswersPingAndStops() throws Exception {
    final List<String> log = new ArrayList<>();
    final Handler handler = new Handler() {
      public void publish(LogRecord record) {
        log.add(record.getMessage());
      }
      public void flush() {
      }
      public void close() {
      }
    };
    final Logger logger = Logger.getLogger(PSContextListener.class.getName());
    logger.addHandler(handler);
    try {
      // Closing the application here, before the log checks, is what logs the stop message that is
      // read last.
      try (WebApplication app = new WebApplication()) {
        assertEquals("OK\n", app.get("/ping"));
        final String filler = app.get("/ping?120");
        assertEquals(120, filler.length());
        assertTrue(filler.startsWith("The quick brown fox jumps over the lazy dog. 123456780\nThe quick"));
        // A negative argument answers with text beginning maxOverlap = instead of filler.
        assertTrue(app.get("/ping?-1").startsWith("maxOverlap = "));
      }
      assertEquals("Starting Platform Server", log.get(0));
      // Each environment line is the name padded on the right to 25 characters, then a colon and
      // the value.
      assertTrue(log.contains(String.format("%1$-25s : %2$s", "java.version", System.getProperty("java.version"))));
      assertEquals("Platform Server Stopped", log.get(log.size() - 1));
    } finally {
      logger.removeHandler(handler);
    }
  }
}
