package com.weldezo.is.util;

import org.jetbrains.annotations.NotNull;

/**
 * A request URL split into its path and its query (empty when there is none).
 */
public class UrlRequest {
    @NotNull
    public final String path;
    @NotNull
    public final String query;

    /**
     * Splits at the first '?', e.g. "a/b?wid=1" gives "a/b" and "wid=1".
     */
    @NotNull
    public static UrlRequest splitUrlRequest(@NotNull String url) {
        final int index = url.indexOf('?');
        return index < 0 ? new UrlRequest(url, "") : new UrlRequest(url.substring(0, index), url.substring(index + 1));
    }

    public UrlRequest(@NotNull String path, @NotNull String query) {
        this.path = path;
        this.query = query;
    }

    @Override
    public String toString() {
        return query.isEmpty() ? path : path + '?' + query;
    }
}
