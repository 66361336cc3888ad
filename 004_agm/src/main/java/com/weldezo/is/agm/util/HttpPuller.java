/*
 * The private constructor means pullers come from httpPullerFactory, which builds a new one on
 * each getProduct call. pullIt then applies both timeouts, reads the status and the whole body,
 * and packs them with the content type and two date headers into an HttpPullerResponse.
 */
package com.weldezo.is.agm.util;

import com.weldezo.is.util.Factory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Fetches a URL with a GET within its connect and read timeouts.
 */
public class HttpPuller {
    private final int connectTimeout;
    private final int readTimeout;

    private HttpPuller(int connectTimeout, int readTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    /**
     * Pullers with these timeouts, in milliseconds.
     */
    @NotNull
    public static Factory<HttpPuller> httpPullerFactory(final long connectTimeout, final long readTimeout) {
        return new Factory<HttpPuller>() {
            @NotNull
            public HttpPuller getProduct() {
                // The millisecond timeouts are narrowed to int, the type URLConnection takes.
                return new HttpPuller((int) connectTimeout, (int) readTimeout);
            }
        };
    }

    /**
     * @throws IOException when the server cannot be reached or the answer cannot be read
     */
    @NotNull
    public HttpPullerResponse pullIt(@NotNull URL url) throws IOException {
        final URLConnection connection = url.openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        // Connections that are not HTTP, such as file: URLs, have no status, so 200 is assumed.
        final int code = connection instanceof HttpURLConnection ? ((HttpURLConnection) connection).getResponseCode() : 200;
        // From 400 up, getInputStream throws, so the error stream is read instead; it may be null
        // when the server sent no body.
        final InputStream in = code < 400 ? connection.getInputStream() : ((HttpURLConnection) connection).getErrorStream();
        try {
            final byte[] body = in == null ? new byte[0] : IOUtils.toByteArray(in);
            return new HttpPullerResponse(code, body, connection.getContentType(), connection.getHeaderFieldDate("Expires", -1),
                                          connection.getHeaderFieldDate("Last-Modified", -1));
        } finally {
            // closeQuietly also tolerates the null stream left by a failure status without a body.
            IOUtils.closeQuietly(in);
        }
    }
}
