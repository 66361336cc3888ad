/*
 * Reads a properties resource that maps logger names to level names, and sets each level through
 * the util LogLevelManager it holds; dispose asks that manager to restore the levels. The factory
 * returns none when the resource is missing, unreadable or empty, so a caller gets an instance
 * only when at least one level was set.
 */
package com.weldezo.is.util.logging;

import com.weldezo.is.util.Disposable;
import com.weldezo.is.util.callbacks.Option;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

import static com.weldezo.is.util.callbacks.Option.none;
import static com.weldezo.is.util.callbacks.Option.some;

/**
 * Applies the logger levels configured under a name, the classpath resource
 * <code>logging/&lt;name&gt;.properties</code> (logger name = level), until disposed.
 */
public final class LogLevelManager implements Disposable {

    private static final Logger LOGGER = Logger.getLogger(LogLevelManager.class.getName());

    @NotNull
    private final com.weldezo.is.util.LogLevelManager levels = new com.weldezo.is.util.LogLevelManager();

    /**
     * Returns none when nothing is configured under the name.
     */
    @NotNull
    public static Option<LogLevelManager> logLevelManager(@NotNull String configName) {
        final java.util.Properties config = new java.util.Properties();
        // try-with-resources closes the stream on each path that opened one, including the early
        // returns.
        try (InputStream in = LogLevelManager.class.getResourceAsStream("/logging/" + configName + ".properties")) {
            if (in == null) {
                return none();
            }
            config.load(in);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Cannot read the log levels of " + configName, e);
            // A read failure is logged and treated like having no configuration, not thrown.
            return none();
        }
        if (config.isEmpty()) {
            return none();
        }
        final LogLevelManager result = new LogLevelManager();
        for (Map.Entry<Object, Object> entry : config.entrySet()) {
            // Values are trimmed because properties keep trailing blanks. Level.parse takes names
            // such as WARNING or integers, and throws IllegalArgumentException out of the factory
            // for anything else.
            result.levels.setLevel(Level.parse(((String) entry.getValue()).trim()), (String) entry.getKey());
        }
        return some(result);
    }

    public void dispose() {
        levels.restoreLevels();
    }

    private LogLevelManager() {
    }
}
