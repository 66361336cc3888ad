package com.weldezo.is.ps.provider;

import com.weldezo.is.provider.ProcessingStatus;
import com.weldezo.is.provider.Response;
import com.weldezo.is.util.Statistics;

import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The build of the running server, its start time and the requests it answers at the same time.
 */
public class ResponseStatistics implements Statistics {
    private static final long STARTUP_TIME = System.currentTimeMillis();

    @NotNull
    private final String version;
    @NotNull
    private final String revision;
    @NotNull
    private final String buildNumber;
    @NotNull
    private final String buildDate;
    private final AtomicInteger overlap = new AtomicInteger();

    public ResponseStatistics(@NotNull String version, @NotNull String revision, @NotNull String buildNumber,
                              @NotNull String buildDate) {
        this.version = version;
        this.revision = revision;
        this.buildNumber = buildNumber;
        this.buildDate = buildDate;
    }

    /**
     * The time this server started, in milliseconds.
     */
    public static long getStartupTime() {
        return STARTUP_TIME;
    }

    /**
     * A request starts; each is left once, with its response or null when it failed.
     */
    public void enter() {
        overlap.incrementAndGet();
    }

    public void leave(@Nullable Response response, @NotNull ProcessingStatus status) {
        overlap.decrementAndGet();
    }

    /**
     * The requests entered and not left yet.
     */
    public int getRequestOverlap() {
        return overlap.get();
    }

    @NotNull
    public String getVersion() {
        return version;
    }

    @NotNull
    public String getRevision() {
        return revision;
    }

    @NotNull
    public String getBuildNumber() {
        return buildNumber;
    }

    @NotNull
    public String getBuildDate() {
        return buildDate;
    }
}
