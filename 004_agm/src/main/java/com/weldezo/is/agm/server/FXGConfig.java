package com.weldezo.is.agm.server;

import com.weldezo.is.agm.AgmConfiguration;

/**
 * The settings of the FXG server, set by AgmServer and read wherever FXG documents are processed.
 */
public class FXGConfig {

    public static volatile AgmConfiguration config;

    private FXGConfig() {
    }
}
