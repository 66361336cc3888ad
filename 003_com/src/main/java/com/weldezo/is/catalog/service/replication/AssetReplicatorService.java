/*
 * Starts a fixed pool of replication threads that share one MongoUpdateReader built from the
 * catalog accessor, and stops them again in destroy. The constructor parses the
 * semicolon-separated server list, then checks the root and temporary directories, and that check
 * also fills the rootPath and tmpPath fields that init hands to each thread. Threads start only
 * when the check passes and the thread count is positive. isRunning records that outcome and is
 * the sole gate for destroy, which interrupts every thread before joining any.
 */
package com.weldezo.is.catalog.service.replication;

import com.weldezo.is.catalog.CatalogAccessor1;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetReplicatorService {

  private static final Logger LOGGER = Logger.getLogger(AssetReplicatorService.class.getName());

  private CatalogAccessor1 catalogAccessor;
  /**
   * Read-only view built by parseServers; the same list instance is handed to every thread.
   */
  private final List<String> servers;
  private int serverConnectionTimeout;
  private int serverReadTimeout;
  private String servletName;
  private final String rootPathName;
  private final String tmpPathName;
  private final int numberThreads;
  private final boolean isRunning;

  private AssetReplicatorThread[] threads;
  private File rootPath;
  private File tmpPath;

  public AssetReplicatorService(CatalogAccessor1 catalogAccessor, String serversString,
                                int serverConnectionTimeout, int serverReadTimeout,
                                String servletName,
                                String rootPathName, String tmpPathName,
                                int numberThreads) {
    this.catalogAccessor = catalogAccessor;
    this.serverConnectionTimeout = serverConnectionTimeout;
    this.serverReadTimeout = serverReadTimeout;
    this.servletName = servletName;
    this.rootPathName = rootPathName;
    this.tmpPathName = tmpPathName;
    this.numberThreads = numberThreads;
    // serversString must be non-null, since parseServers calls trim on it before any other check.
    servers = parseServers(serversString);

    // isValidSettings must run before init because it assigns rootPath and tmpPath, which the
    // threads receive. It runs even when numberThreads is 0, so bad directories are logged as
    // SEVERE either way.
    if (isValidSettings()) {
      if (numberThreads > 0) {
        isRunning = true;
        init();
      }
      else {
        isRunning = false;
        LOGGER.log(Level.INFO, "AssetReplicatorServer not configured to run");
      }
    }
    else {
      isRunning = false;
      LOGGER.log(Level.SEVERE, "Failed to start AssetReplicatorService due to misconfiguration");
    }
  }

  private void init() {
    long startTime = 0L;
    // A single reader, starting from time 0, is shared by all threads built below.
    MongoUpdateReader updateReader = new MongoUpdateReader(catalogAccessor, startTime);

    threads = new AssetReplicatorThread[numberThreads];
    for (int i = 0; i < numberThreads; i++) {
      threads[i] = new AssetReplicatorThread(updateReader, servers,
                                             serverConnectionTimeout,
                                             serverReadTimeout,
                                             servletName,
                                             tmpPath,
                                             rootPath);
      threads[i].start();
    }
  }

  public void destroy() {
    if (isRunning) {
      // Interrupting every thread first lets them all wind down at once, instead of each one
      // waiting until the previous join returns.
      for (int i = 0; i < numberThreads; i++) {
        threads[i].interrupt();
      }

      for (int i = 0; i < numberThreads; i++) {
        try {
          threads[i].join();
        }
        catch (InterruptedException ex) {
          // Restores the caller's interrupt flag. Any later join in this loop then throws at once,
          // so the remaining threads are not waited for.
          Thread.currentThread().interrupt();
        }
      }
    }
  }

  private boolean isValidSettings() {
    assert (numberThreads >= 0);

    rootPath = new File(rootPathName);
    if (!rootPath.exists()) {
      LOGGER.log(Level.SEVERE, "Root path " + rootPath.getAbsolutePath() + " does not exist");
      return false;
    }
    if (!rootPath.isDirectory()) {
      LOGGER.log(Level.SEVERE, "Root path " + rootPath.getAbsolutePath() + " is not a directory");
      return false;
    }

    tmpPath = new File(tmpPathName);
    if (!tmpPath.exists()) {
      LOGGER.log(Level.SEVERE, "Temporary path " + tmpPath.getAbsolutePath() + " does not exist");
      return false;
    }
    if (!tmpPath.isDirectory()) {
      LOGGER.log(Level.SEVERE, "Temporary path " + tmpPath.getAbsolutePath() + " is not a directory");
      return false;
    }
    return true;
  }

  private static List<String> parseServers(String servers) {
    String trimmedServers = servers.trim();
    List<String> result = new ArrayList<String>();
    // Empty tokens are dropped and tokens are not trimmed one by one. For example, " a;;b ; c "
    // trims to "a;;b ; c" and yields ["a", "b ", " c"]; blank input gives an empty list.
    StringTokenizer t = new StringTokenizer(trimmedServers, ";");
    while (t.hasMoreTokens()) {
      String server = t.nextToken();
      result.add(server);
    }

    return Collections.unmodifiableList(result);
  }
}
