package com.weldezo.is.util;

import java.io.DataOutputStream;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * A value that writes its own binary form; its class reads it back with a static read method.
 */
public interface Writable {

    void write(@NotNull DataOutputStream output) throws IOException;
}
