package com.weldezo.is.mbeans.ps;

/**
 * The management view of the image server connections: the servers, the limits of the local,
 * remote and internal request executors, the shutdown of failing servers and the connection states.
 */
public interface ImageServerConnectionMBean {

  String getHost();

  void setHost(String hosts);

  String getPort();

  void setPort(String ports);

  long getTimeout();

  void setTimeout(long timeout);

  int getLocalOverlap();

  int getMaxLocalQueued();

  void setMaxLocalQueued(int maxQueued);

  int getMaxLocalThreads();

  void setMaxLocalThreads(int maxThreads);

  int getRemoteOverlap();

  int getMaxRemoteQueued();

  void setMaxRemoteQueued(int maxQueued);

  int getMaxRemoteThreads();

  void setMaxRemoteThreads(int maxThreads);

  int getInternalOverlap();

  int getMaxInternalQueued();

  void setMaxInternalQueued(int maxQueued);

  int getMaxInternalThreads();

  void setMaxInternalThreads(int maxThreads);

  boolean getShutdownImageServerOnFailure();

  void setShutdownImageServerOnFailure(boolean shutdown);

  boolean getDoHardImageServerShutdown();

  void setDoHardImageServerShutdown(boolean doHard);

  int getMaxMessagesToSameImageServer();

  void setMaxMessagesToSameImageServer(int numMessages);

  long getTimeToWaitToShutdownImageServer();

  void setTimeToWaitToShutdownImageServer(long timeToWait);

  long getTimeToWaitToUseImageServer();

  void setTimeToWaitToUseImageServer(long timeToWait);

  String getActiveConnections();

  String getSpareConnections();

  String getStates();
}
