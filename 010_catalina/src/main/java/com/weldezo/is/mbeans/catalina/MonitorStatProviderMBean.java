package com.weldezo.is.mbeans.catalina;

/**
 * The JMX face of a provider of monitoring statistics. Its only callers, the MultiMonitorStatProvider
 * views, name no member of it; they add their own.
 */
public interface MonitorStatProviderMBean {
}
