package com.weldezo.is.agm.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The answer to a GET: status, body (the error body for a failure status), content type and the
 * Expires and Last-Modified times (-1 when absent).
 */
public class HttpPullerResponse {
    private final int responseCode;
    @NotNull
    private final byte[] responseBody;
    @Nullable
    private final String contentType;
    private final long expiration;
    private final long lastModified;

    HttpPullerResponse(int responseCode, @NotNull byte[] responseBody, @Nullable String contentType, long expiration,
                       long lastModified) {
        this.responseCode = responseCode;
        this.responseBody = responseBody;
        this.contentType = contentType;
        this.expiration = expiration;
        this.lastModified = lastModified;
    }

    public int getResponseCode() {
        return responseCode;
    }

    @NotNull
    public byte[] getResponseBody() {
        return responseBody;
    }

    @Nullable
    public String getContentType() {
        return contentType;
    }

    public long getExpiration() {
        return expiration;
    }

    public long getLastModified() {
        return lastModified;
    }
}
