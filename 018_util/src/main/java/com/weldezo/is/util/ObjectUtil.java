/*
 * Small object helpers: null defaults, running a Callable with logging, null-aware equality, and a
 * property comparison that reports each differing pair of values to a Predicate observer.
 */
package com.weldezo.is.util;

import com.weldezo.is.util.callbacks.Predicate;
import com.weldezo.is.util.callbacks.Tuple3;
import com.weldezo.is.util.text.StringBuilderWriter;

import java.io.PrintWriter;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ObjectUtil {

    @NotNull
    private static final Logger LOGGER = Logger.getLogger(ObjectUtil.class.getName());

    @NotNull
    public static <T> T notNull(@Nullable final T src) {
        // Checked only when assertions are enabled; otherwise null is returned as is.
        assert (src != null);
        return src;
    }

    @NotNull
    public static <T> T notNull(@Nullable final T src, @NotNull final T defaultValue) {
        if (src != null) {
            return src;
        }
        return defaultValue;
    }

    @NotNull
    public static <T> T execute(@NotNull final Callable<T> task) {
        try {
            return task.call();
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw e;
        } catch (Error e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw new AssertionError(e);
        }
    }

    public static boolean nullSafeEquals(@Nullable final Object v1, @Nullable final Object v2) {
        if (v1 == v2) {
            return true;
        }
        if (v1 == null || v2 == null) {
            return false;
        }
        return v1.equals(v2);
    }

    /**
     * Rejects every difference, so propDiff returns false on the first unequal pair.
     */
    private static final Predicate<Tuple3<String, String, String>> SIMPLE_DIFF_OBSERVER = new Predicate<Tuple3<String, String, String>>() {

        @Override
        public boolean evaluate(@NotNull final Tuple3<String, String, String> value) {
            return false;
        }
    };

    public static Predicate<Tuple3<String, String, String>> simpleDiffObserver() {
        return SIMPLE_DIFF_OBSERVER;
    }

    @NotNull
    public static Predicate<Tuple3<String, String, String>> collectingDiffObserver(@NotNull final StringBuilder dst) {
        return collectingDiffObserver(dst, "'%s': '%s' <--> '%s'\n");
    }

    @NotNull
    public static Predicate<Tuple3<String, String, String>> collectingDiffObserver(@NotNull final StringBuilder dst, @NotNull final String format) {
        final PrintWriter out = StringBuilderWriter.stringBuilderPrintWriter(dst);
        return new Predicate<Tuple3<String, String, String>>() {

            @Override
            public boolean evaluate(@NotNull final Tuple3<String, String, String> value) {
                out.printf(format, value.v1, value.v2, value.v3);
                return true;
            }
        };
    }

    /**
     * Equal values, two nulls included, give true without calling observer; otherwise both become
     * strings, null as "null", and the observer's verdict is returned.
     */
    public static <T> boolean propDiff(final String name, final T v1, final T v2, final Predicate<Tuple3<String, String, String>> observer) {
        if (nullSafeEquals(v1, v2)) {
            return true;
        }
        final String v1str = String.valueOf(v1);
        final String v2str = String.valueOf(v2);
        return observer.evaluate(Tuple3.tuple(name, v1str, v2str));
    }
}
