package com.weldezo.is.util;

/**
 * The build and version of the running server.
 */
public interface Statistics {

    String getVersion();

    String getRevision();

    String getBuildNumber();

    String getBuildDate();
}
