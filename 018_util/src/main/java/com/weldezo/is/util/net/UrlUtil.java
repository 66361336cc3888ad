/*
 * Static helpers for reading from URLs. url() turns a malformed string into an AssertionError so
 * constant URLs need no checked handling. getText and getBytes read a whole stream and close it
 * quietly, while getResponseCode and getContentType open an HttpURLConnection and disconnect it in
 * finally.
 */
package com.weldezo.is.util.net;

import com.weldezo.is.util.IOUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;

public class UrlUtil {
    private UrlUtil() {
    }

    @NotNull
    public static URL url(@NotNull String urlString) {
        try {
            return new URL(urlString);
        }
        catch (MalformedURLException e) {
            throw new AssertionError(e);
        }
    }

    public static int getResponseCode(URL url) throws IOException {
        // The cast throws ClassCastException for a URL whose connection is not HTTP, such as a
        // file: URL.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            return connection.getResponseCode();
        }
        finally {
            connection.disconnect();
        }
    }

    public static String getText(URL url) throws IOException {
        InputStream in = url.openStream();

        try {
            return IOUtil.readString(in);
        }
        finally {
            IOUtils.closeQuietly(in);
        }
    }

    public static byte[] getBytes(URL url) throws IOException {
        InputStream in = url.openStream();

        try {
            return IOUtils.toByteArray(in);
        }
        finally {
            IOUtils.closeQuietly(in);
        }
    }

    public static String getContentType(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            return connection.getContentType();
        }
        finally {
            connection.disconnect();
        }
    }
}
