package com.weldezo.is.sleng.ipp;

/**
 * The state of an image server behind an IppSharedConnection: usable, failed and waiting for a
 * decision to shut it down, or shut down (until it answers again).
 */
public enum IppSharedConnectionStateEnum {
    AVAILABLE,
    SHUTDOWN_PENDING,
    SHUTDOWN
}
