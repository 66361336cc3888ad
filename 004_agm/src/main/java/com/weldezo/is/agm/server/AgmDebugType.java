package com.weldezo.is.agm.server;

/**
 * The debug= values of an FXG request. SERVER_PROPS answers the AGM server's whole health reply.
 */
public enum AgmDebugType {
    NONE,
    SERVER_PROPS
}
