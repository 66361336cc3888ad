package com.weldezo.is.ps.provider;

/**
 * Marks a value that holds a parsed image serving request.
 */
public interface RequestHolder {
}
