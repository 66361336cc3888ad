/*
 * Loads a properties file into memory once, in the constructor, and answers every parameter lookup
 * from that table without rereading the file.
 */
package com.weldezo.is.util.text.access;

import com.weldezo.is.util.text.ParamAccess;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Parameters read once from a properties file.
 */
public class PropertiesAccess extends ParamAccess {

    @NotNull
    private final Properties properties = new Properties();

    public PropertiesAccess(@NotNull String path) throws IOException {
        final InputStream in = new FileInputStream(path);
        try {
            // Properties.load on a stream reads ISO 8859-1 with escapes. The finally block
            // releases the file even when loading throws.
            properties.load(in);
        } finally {
            in.close();
        }
    }

    @Override
    @Nullable
    protected String getValue(@NotNull String name) {
        return properties.getProperty(name);
    }
}
