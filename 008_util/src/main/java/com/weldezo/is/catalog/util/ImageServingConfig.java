package com.weldezo.is.catalog.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.springframework.util.PropertyPlaceholderHelper;

/**
 * Settings of the clients of the catalog server, read as the web application reads its own: from
 * platform-server.properties on the class path, a system property of the same name overriding each.
 */
public final class ImageServingConfig {

    /**
     * The catalog server's base URL (setting catalogServer.url).
     */
    public static final String CS_URL = setting("catalogServer.url");

    @NotNull
    private static String setting(@NotNull String name) {
        final Properties settings = new Properties();
        try {
            final InputStream in = ImageServingConfig.class.getResourceAsStream("/platform-server.properties");
            try {
                settings.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("platform-server.properties cannot be read", e);
        }
        settings.putAll(System.getProperties());
        return new PropertyPlaceholderHelper("${", "}", ":", false).replacePlaceholders(settings.getProperty(name), settings);
    }

    private ImageServingConfig() {
    }
}
