/*
 * Routes outgoing IPP messages to one of a pool of shared image server connections, one per host
 * and port pair, which afterPropertiesSet builds from the ';'-separated host and port settings.
 * send picks a connection through getConnection and runs the send on one of three throttling
 * executors. getConnection reuses a connection cached for the calling thread and counts its uses,
 * and okToChangeConnection drops that cache once the count passes maxMessagesToSameImageServer.
 * When shutdownImageServerOnFailure is set, selection prefers AVAILABLE connections and may first
 * shut down a server marked SHUTDOWN_PENDING. afterPropertiesSet must run before send, dispose,
 * cleanup or the statistics getters, since they all use the pool.
 */
package com.weldezo.is.ps.j2ee.spring;

import com.weldezo.is.ipp.messages.InMessage;
import com.weldezo.is.ipp.messages.IppImageAnchor;
import com.weldezo.is.ipp.messages.IppImageAnchorUrl;
import com.weldezo.is.ipp.messages.OutMessage;
import com.weldezo.is.ipp.messages.ReqImageVersionKey;
import com.weldezo.is.ipp.messages.ReqImageViewCreate;
import com.weldezo.is.mbeans.ps.ImageServerConnectionMBean;
import com.weldezo.is.provider.RequestContext;
import com.weldezo.is.sleng.ipp.IppAccessException;
import com.weldezo.is.sleng.ipp.IppConnection;
import com.weldezo.is.sleng.ipp.IppConnectionException;
import com.weldezo.is.sleng.ipp.IppSharedConnection;
import com.weldezo.is.sleng.ipp.IppSharedConnectionStateEnum;
import com.weldezo.is.util.Converter;
import com.weldezo.is.util.collections.CollectionUtil;
import com.weldezo.is.util.concurrent.ThrottlingExecutor;
import com.weldezo.is.util.converters.ChainConverter;
import com.weldezo.is.util.converters.StringToArrayConverter;
import com.weldezo.is.util.text.converters.IntegerConverter;
import com.weldezo.is.util.text.converters.TrimFilter;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.InitializingBean;

public abstract class ImageServerConnectionBean implements IppConnection, ImageServerConnectionMBean, InitializingBean {

  @NotNull
  private static final Logger LOGGER = Logger.getLogger(ImageServerConnectionBean.class.getName());

  /**
   * Turns the host setting into an array by splitting on ';' with each piece trimmed; revert joins
   * it back for getHost.
   */
  private static final Converter<String, String[]> HOST_LIST_CONVERTER =
      StringToArrayConverter.stringToArrayConverter(TrimFilter.trimFilter(), ";");

  /**
   * Same for ports, with each trimmed piece also run through the integer converter, so a value
   * such as "27345; 27346" yields two ports.
   */
  private static final Converter<String, int[]> PORT_LIST_CONVERTER =
      StringToArrayConverter.stringToIntArrayConverter(ChainConverter.chainConverter(TrimFilter.trimFilter(), IntegerConverter.integerConverter()), ";");

  /**
   * Each executor throttles its own class of requests (remote, local, internal), so a backlog in
   * one class does not hold up the others; send chooses among them.
   */
  private final ThrottlingExecutor remoteExecutor =
      new ThrottlingExecutor("ipp-remote", 0, 1);

  private final ThrottlingExecutor localExecutor =
      new ThrottlingExecutor("ipp-local", 0, 1);

  private final ThrottlingExecutor internalExecutor =
      new ThrottlingExecutor("ipp-internal", 0, 1);

  /**
   * Connection reused by the calling thread until okToChangeConnection clears it; each thread has
   * its own cache, so different threads may use different servers.
   */
  private final ThreadLocal<IppConnection> cachedConnection = new ThreadLocal<IppConnection>();
  /**
   * Sends made through the cached connection: set to 1 when it is chosen, raised by 1 on each
   * reuse, and reset to 0 when okToChangeConnection drops it.
   */
  private final ThreadLocal<Integer> numberOfCacheUses = new ThreadLocal<Integer>();
  private volatile boolean closed;
  /**
   * Hosts and ports are paired by index in afterPropertiesSet; the defaults give a single
   * localhost:27345 connection.
   */
  private String[] hosts = new String[]{"localhost"};
  /**
   * Stays null until afterPropertiesSet runs.
   */
  private List<IppSharedConnection> pool;
  private int[] ports = new int[]{27345};
  private long timeout;
  private boolean shutdownImageServerOnFailure = false;
  private boolean doHardImageServerShutdown = false;
  /**
   * Any negative value switches off the check in okToChangeConnection.
   */
  private int maxMessagesToSameImageServer = -1;
  private long timeToWaitToShutdownImageServer = 5000;
  private long timeToWaitToUseImageServer = 10000;

  /**
   * Looked up on every send; a BeanCreationException thrown here makes send treat the request as
   * not internal.
   */
  public abstract RequestContext getRequestContext();

  /**
   * True only for a view-create or version-key request whose anchor is an IppImageAnchorUrl; every
   * other message type is routed as local.
   */
  private static boolean isRemote(OutMessage request) {
    if (request instanceof ReqImageViewCreate) {
      ReqImageViewCreate createRequest = (ReqImageViewCreate) request;
      IppImageAnchor anchor = createRequest.image();
      if (anchor instanceof IppImageAnchorUrl) {
        return true;
      }
    } else if (request instanceof ReqImageVersionKey) {
      ReqImageVersionKey versionRequest = (ReqImageVersionKey) request;
      IppImageAnchor anchor = versionRequest.anchor();
      if (anchor instanceof IppImageAnchorUrl) {
        return true;
      }
    }

    return false;
  }

  /**
   * A missing context counts as not internal.
   */
  private static boolean isInternal(RequestContext context) {
    if (context != null) {
      return context.isInternalRequest();
    }
    return false;
  }

  public long getTimeout() {
    return timeout;
  }

  public void setTimeout(long timeout) {
    this.timeout = timeout;
  }

  public boolean isClosed() {
    return closed;
  }

  /**
   * Example with a limit of 2: a connection chosen (count 1) and reused twice (count 3) has 3 > 2,
   * so it is dropped and the next getConnection selects again. A thread that has not sent anything
   * since initialisation may have no count, hence the null check.
   */
  public void okToChangeConnection() {

    if (maxMessagesToSameImageServer >= 0) {

      Integer numCacheUses = numberOfCacheUses.get();

      if (numCacheUses != null) {

        if (numCacheUses.intValue() > maxMessagesToSameImageServer) {
          cachedConnection.set(null);
          // getConnection sets the count to 1 again when it picks the next connection.
          numberOfCacheUses.set(new Integer(0));
        }
      }
    }
  }

  /**
   * closed is set before the pooled connections are disposed; the pool must already exist.
   */
  public void dispose() {
    closed = true;

    for (IppSharedConnection connection : pool) {
      connection.dispose();
    }
  }

  @NotNull
  public String getPort() {
    return PORT_LIST_CONVERTER.revert(ports);
  }

  public String getHost() {
    return HOST_LIST_CONVERTER.revert(hosts);
  }

  public int getLocalOverlap() {
    return localExecutor.getOverlap();
  }

  public int getMaxLocalQueued() {
    return localExecutor.getMaxQueued();
  }

  public void setMaxLocalQueued(int maxQueued) {
    localExecutor.setMaxQueued(maxQueued);
  }

  /**
   * The "threads" attributes map to the executor's max pending setting, and the queued attributes
   * map to its max queued setting.
   */
  public int getMaxLocalThreads() {
    return localExecutor.getMaxPending();
  }

  public void setMaxLocalThreads(int maxThreads) {
    localExecutor.setMaxPending(maxThreads);
  }

  public int getRemoteOverlap() {
    return remoteExecutor.getOverlap();
  }

  public int getMaxRemoteQueued() {
    return remoteExecutor.getMaxQueued();
  }

  public void setMaxRemoteQueued(int maxQueued) {
    remoteExecutor.setMaxQueued(maxQueued);
  }

  public int getMaxRemoteThreads() {
    return remoteExecutor.getMaxPending();
  }

  public void setMaxRemoteThreads(int maxThreads) {
    remoteExecutor.setMaxPending(maxThreads);
  }

  public int getInternalOverlap() {
    return internalExecutor.getOverlap();
  }

  public int getMaxInternalQueued() {
    return internalExecutor.getMaxQueued();
  }

  public void setMaxInternalQueued(int maxQueued) {
    internalExecutor.setMaxQueued(maxQueued);
  }

  public int getMaxInternalThreads() {
    return internalExecutor.getMaxPending();
  }

  public void setMaxInternalThreads(int maxThreads) {
    internalExecutor.setMaxPending(maxThreads);
  }

  public boolean getShutdownImageServerOnFailure() {
    return shutdownImageServerOnFailure;
  }

  public void setShutdownImageServerOnFailure(boolean shutdown) {
    shutdownImageServerOnFailure = shutdown;
  }

  public boolean getDoHardImageServerShutdown() {
    return doHardImageServerShutdown;
  }

  public void setDoHardImageServerShutdown(boolean doHard) {
    doHardImageServerShutdown = doHard;
  }

  public int getMaxMessagesToSameImageServer() {
    return maxMessagesToSameImageServer;
  }

  public void setMaxMessagesToSameImageServer(int numMessages) {
    maxMessagesToSameImageServer = numMessages;
  }

  public long getTimeToWaitToShutdownImageServer() {
    return timeToWaitToShutdownImageServer;
  }

  public void setTimeToWaitToShutdownImageServer(long timeToWait) {
    timeToWaitToShutdownImageServer = timeToWait;
  }

  public long getTimeToWaitToUseImageServer() {
    return timeToWaitToUseImageServer;
  }

  public void setTimeToWaitToUseImageServer(long timeToWait) {
    timeToWaitToUseImageServer = timeToWait;
  }

  /**
   * Example: host "a" with ports "1;2" expands to hosts {"a","a"} and gives connections a:1 and
   * a:2, in port order.
   */
  public void afterPropertiesSet() throws Exception {
    final String[] hosts = resolveHosts();

    pool = CollectionUtil.list(ports.length);

    for (int i = 0; i < hosts.length; i++) {
      String host = hosts[i];
      int port = ports[i];
      pool.add(new IppSharedConnection(host, port, timeout, timeToWaitToShutdownImageServer, timeToWaitToUseImageServer));
    }

    // Only the thread running initialisation gets this initial value.
    numberOfCacheUses.set(new Integer(0));
  }

  @Override
  @NotNull
  public InMessage send(@NotNull final OutMessage request) throws IppAccessException {
    // The connection is chosen on the caller's thread, before the task is handed to the executor,
    // so the thread-local cache and count belong to the caller rather than to an executor thread.
    final IppConnection connection = getConnection();

    Callable<InMessage> task = new Callable<InMessage>() {
      @Override
      public InMessage call() throws IppAccessException {
        return connection.send(request);
      }
    };

    RequestContext context = null;
    try {
      context = getRequestContext();
    } catch (BeanCreationException t) {
      // ignore, treated as a non-internal request
    }
    // Internal takes precedence: an internal request that names an image by URL still goes to
    // internalExecutor.
    ThrottlingExecutor executor = isInternal(context) ? internalExecutor : (isRemote(request) ? remoteExecutor : localExecutor);

    try {
      // Failures thrown by the task arrive wrapped in InvocationTargetException and are unwrapped
      // so callers see the original type.
      return executor.execute(task);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    } catch (InvocationTargetException e) {
      Throwable cause = e.getCause();
      if (cause instanceof IppAccessException) {
        throw (IppAccessException) cause;
      } else if (cause instanceof Error) {
        throw (Error) cause;
      } else if (cause instanceof RuntimeException) {
        throw (RuntimeException) cause;
      } else {
        // call() can throw only IppAccessException or unchecked throwables, so any other cause is
        // not expected here.
        throw new AssertionError(cause);
      }
    } catch (IllegalStateException e) {
      // Turned into an IppConnectionException with code 7, the same code getConnection uses when
      // no connection can be selected.
      throw new IppConnectionException(7, e);
    }
  }

  public void cleanup() {
    for (IppSharedConnection ippConnection : pool) {
      ippConnection.cleanup();
    }
  }

  /**
   * Replaces the whole host list; its length must equal the port count, or be 1, by the time
   * afterPropertiesSet runs.
   */
  public void setHost(@NotNull String hosts) {
    this.hosts = HOST_LIST_CONVERTER.convert(hosts);
  }

  public void setPort(@NotNull String ports) {
    this.ports = PORT_LIST_CONVERTER.convert(ports);
  }

  /**
   * Entries are "port:count" joined by ';', in pool order; for example, counts 2 and 0 on ports
   * 27345 and 27346 give "27345:2;27346:0".
   */
  public String getActiveConnections() {
    String result = "";
    boolean first = true;

    for (IppSharedConnection connection : CollectionUtil.iterable(pool.iterator())) {
      if (!first) {
        result += ";";
      }
      first = false;

      result += connection.getPort() + ":" + connection.getUsedConnections();
    }

    return result;
  }

  public String getSpareConnections() {
    String result = "";
    boolean first = true;

    for (IppSharedConnection connection : CollectionUtil.iterable(pool.iterator())) {
      if (!first) {
        result += ";";
      }
      first = false;

      result += connection.getPort() + ":" + connection.getSpareConnections();
    }

    return result;
  }

  public String getStates() {
    String result = "";
    boolean first = true;

    for (IppSharedConnection connection : CollectionUtil.iterable(pool.iterator())) {
      if (!first) {
        result += ";";
      }
      first = false;

      result += connection.getPort() + ":" + connection.getState();
    }

    return result;
  }

  /**
   * Equal lengths pair hosts with ports directly; a single host is repeated for every port; any
   * other mismatch, such as two hosts with three ports, fails bean creation.
   */
  private String[] resolveHosts() {
    if (hosts.length == ports.length) {
      return hosts;
    } else if (hosts.length == 1) {
      String[] result = new String[ports.length];
      Arrays.fill(result, hosts[0]);
      return result;
    } else {
      throw new BeanCreationException("The number of specified hosts must match the number of specified port numbers");
    }
  }

  @NotNull
  private IppConnection getConnection() throws IppConnectionException {
    // Fast path: a thread that already holds a connection skips the state checks and selection
    // entirely.
    IppConnection connection = cachedConnection.get();
    if (connection != null) {
      int number = numberOfCacheUses.get().intValue();
      numberOfCacheUses.set(new Integer(number + 1));
      return connection;
    }

    // check if connections are available and get their state
    for (IppSharedConnection con : pool) {
      // State is refreshed before shutdownBadConnection and selectConnection read it.
      con.checkIfAvailable();
    }

    if (shutdownImageServerOnFailure) {
      shutdownBadConnection();
    }

    connection = selectConnection();
    // if no available connection
    if (connection == null) {
      Exception ex = new Exception("no connections available");
      throw new IppConnectionException(7, ex);
    }

    // The thread now keeps this connection until okToChangeConnection clears it.
    cachedConnection.set(connection);
    numberOfCacheUses.set(new Integer(1));

    return connection;
  }

  @Nullable
  private IppConnection selectConnection() throws IppConnectionException {
    IppConnection connection = null;

    if (!shutdownImageServerOnFailure) {
      // pick the connection with the fewest active connections
      int numActive = Integer.MAX_VALUE;
      for (IppSharedConnection con : pool) {
        if (con.getNumActiveConnections() <= numActive) {
          numActive = con.getNumActiveConnections();
          connection = con;
        }
      }
    } else {
      // we want to choose a connection that is AVAILABLE
      // failing that, we will select one pending shutdown
      int numActive = Integer.MAX_VALUE;
      // Only AVAILABLE connections are taken, and among them the least busy one.
      for (IppSharedConnection con : pool) {
        if (con.getNumActiveConnections() <= numActive) {
          IppSharedConnectionStateEnum state = con.getState();
          if (state == IppSharedConnectionStateEnum.AVAILABLE) {
            numActive = con.getNumActiveConnections();
            connection = con;
          }
        }
      }

      if (connection == null) {
        // Fallback: the first SHUTDOWN_PENDING connection in pool order, whatever its load.
        for (IppSharedConnection con : pool) {
          IppSharedConnectionStateEnum state = con.getState();
          if (state == IppSharedConnectionStateEnum.SHUTDOWN_PENDING) {
            connection = con;
            break;
          }
        }
      }
    }
    return connection;
  }

  /**
   * Shutdown a connection that has a bad state, but only if we have an available connection or more than one connection that needs shutdown
   */
  private synchronized void shutdownBadConnection() {
    // Runs one thread at a time, because the method is synchronized on the bean.
    boolean connectionAvailable = false;
    int numPending = 0;
    IppSharedConnection connectionToClose = null;
    for (IppSharedConnection con : pool) {
      IppSharedConnectionStateEnum state = con.getState();
      if (state == IppSharedConnectionStateEnum.AVAILABLE) {
        connectionAvailable = true;
      } else if (con.getState() == IppSharedConnectionStateEnum.SHUTDOWN_PENDING) {
        // The last SHUTDOWN_PENDING connection in pool order is the one that gets closed.
        connectionToClose = con;
        ++numPending;
      }
    }

    // Example: states AVAILABLE and SHUTDOWN_PENDING shut down the second one, while a lone
    // SHUTDOWN_PENDING connection with nothing AVAILABLE is left running.
    if (connectionToClose != null && (connectionAvailable || numPending > 1)) {
      connectionToClose.shutdownImageServer(1, doHardImageServerShutdown);
    }
  }
}
