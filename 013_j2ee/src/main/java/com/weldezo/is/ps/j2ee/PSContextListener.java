/*
 * Logs the start and stop of the web application. On startup it creates a log level manager named
 * ImageServing and logs every system property once, sorted by key. On shutdown it disposes of the
 * manager.
 */
package com.weldezo.is.ps.j2ee;

import com.weldezo.is.util.StringUtil;
import com.weldezo.is.util.callbacks.Option;
import com.weldezo.is.util.logging.LogLevelManager;

import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import static com.weldezo.is.util.callbacks.Option.none;
import static com.weldezo.is.util.logging.LogLevelManager.logLevelManager;
import static java.util.logging.Level.INFO;
import static java.util.logging.Logger.getLogger;

/**
 * Logs application lifecycle events.
 */
public class PSContextListener implements ServletContextListener {
  private static final Logger LOGGER = getLogger(PSContextListener.class.getName());

  /**
   * Empty until startup, so shutdown disposes of nothing if startup never ran.
   */
  private Option<LogLevelManager> logLevelManager = none();

  public void contextInitialized(ServletContextEvent sce) {
    LOGGER.log(INFO, "Starting Platform Server");
    logLevelManager = logLevelManager("ImageServing");
    logSystemProps();
  }

  public void contextDestroyed(ServletContextEvent sce) {
    for (LogLevelManager manager : logLevelManager) {
      manager.dispose();
    }
    LOGGER.log(INFO, "Platform Server Stopped");
  }

  private static void logSystemProps() {
    // Output system properties
    final Map<String, String> map = new TreeMap<>();
    // Copying into a TreeMap sorts the properties by key.
    for (Map.Entry<Object, Object> entry : System.getProperties().entrySet()) {
      final String key = (String) entry.getKey();
      final String value = (String) entry.getValue();
      map.put(key, value);
    }
    for (Map.Entry<String, String> entry : map.entrySet()) {
      // Keys are left-aligned in a 25-character column: "java.version", at 12 characters, gets 13
      // trailing spaces before " : " and the value.
      final String message = StringUtil.printf("%1$-25s : %2$s", new Object[]{entry.getKey(), entry.getValue()});
      LOGGER.log(INFO, message);
    }
  }
}
