package com.weldezo.is.sleng;

import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

/**
 * The image server as the platform server uses it: it runs SLENG code into an image and saves
 * images to files.
 */
public interface ImageServer {

    /**
     * Runs the code; the caller disposes the result.
     */
    @NotNull
    ImageAccess getImageAccess(@NotNull FXGServer fxgServer, @NotNull CacheEnum cacheSetting, @NotNull byte[] code)
            throws ImageAccessException;

    /**
     * A key that changes whenever the image at the path changes.
     */
    @NotNull
    String getVersionKey(@NotNull String path) throws ImageAccessException;

    /**
     * Queues a save of the image to a file and returns its id.
     */
    @NotNull
    String saveInit(@NotNull ImageAccess imageAccess, @NotNull String fileName) throws ImageAccessException;

    /**
     * The state of a save; "status" is queued, processing, done, failed or canceled.
     */
    @NotNull
    Map<String, Object> saveProgress(@NotNull String saveId) throws ImageAccessException;

    void saveCancel(@NotNull String saveId) throws ImageAccessException;

    @NotNull
    Properties getServerProps() throws ImageAccessException;

    /**
     * Marks a point between requests where the server connection may be replaced.
     */
    void okToChangeConnection();
}
