/*
 * Wraps an already executed commons-httpclient request so that its response can be relayed to a
 * servlet client and summarized. The body stream is taken once in the constructor. forwardToClient
 * copies the status, the unfiltered headers, the content type and length, then streams the body
 * and closes both streams. createResponseAttr builds a Response from the status and parsed header
 * values. A missing or malformed header yields a default rather than an error. Callers must call
 * release afterwards to free the connection, as the static content handler does in a finally
 * block.
 */
package com.weldezo.is.ps.j2ee.httpproxy;

import com.weldezo.is.provider.Response;
import com.weldezo.is.provider.ResponseData;
import com.weldezo.is.util.ServerCacheUseEnum;
import com.weldezo.is.util.text.Parser;
import com.weldezo.is.util.text.ParserUtil;
import com.weldezo.is.util.text.ParsingException;
import com.weldezo.is.util.text.parsers.IntegerParser;
import com.weldezo.is.util.text.parsers.StringParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.util.DateParseException;
import org.apache.commons.httpclient.util.DateUtil;
import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Remote (over HTTP) implementation of http proxy call
 * forwards content of response sent from remote server
 * to current server's client
 */
public class HttpProxyResponseRemote implements HttpProxyResponse {
    //
    // Constants
    //

    private static final Logger LOGGER = Logger.getLogger(HttpProxyResponseRemote.class.getName());


    //
    // Fields
    //

    /**
     * performed http request with parsed response headers and body (not released)
     */
    @NotNull
    private final HttpMethod remoteReq;
    /**
     * Null when the remote response has no body. It decides both the length handling and whether
     * anything is streamed.
     */
    @Nullable
    private final InputStream remoteStream;

    //
    // Constructor
    //

    /**
     * performed http request on remote server
     *
     * @param remoteReq performed request object
     * @throws IOException if remote request stream can't be accessed
     */
    public HttpProxyResponseRemote(@NotNull final HttpMethod remoteReq) throws IOException {
        // Checked only when assertions are enabled.
        assert remoteReq.hasBeenUsed() : "Remote HTTP request hasn't been executed";
        this.remoteReq = remoteReq;
        // Obtained once. streamData consumes and closes it, so a second forwardToClient call would
        // send no body.
        remoteStream = remoteReq.getResponseBodyAsStream();
    }

    @Override
    public void release() {
        remoteReq.releaseConnection();
    }

    @Override
    public Response createResponseAttr() {
        // Expires and Last-Modified become -1, length 0 and digest null when the header is absent
        // or unparseable. The digest is the ETag value.
        return new Response().
                setStatus(remoteReq.getStatusCode()).
                setData(ResponseData.createResponseAttributes(
                        getContentLength(remoteReq),
                        getDigest(remoteReq),
                        getContentType(remoteReq))).
                setExpiration(getHeaderDateValue(remoteReq, "Expires", -1L)).
                setLastModified(getHeaderDateValue(remoteReq, "Last-Modified", -1L)).
                setServerCacheUse(ServerCacheUseEnum.REMOTE);
    }

    @Override
    public void forwardToClient(@NotNull final HttpServletResponse res) {
        res.setStatus(remoteReq.getStatusCode());

        //filter and put response headers
        for (Header header : remoteReq.getResponseHeaders()) {
            // The lowercased name is looked up in the filter set. Content-Type and Content-Length
            // are excluded here because they are set explicitly below.
            if (!FILTERED_HEADERS.contains(header.getName().toLowerCase())) {
                res.addHeader(header.getName(), header.getValue());
            }
        }

        //get and put content-type if present
        final String contentType = getContentType(remoteReq);
        if (contentType != null) {
            res.setContentType(contentType);
        }

        //get and put content length
        final int contentLength = getContentLength(remoteReq);
        //only set if positive
        if ((remoteStream != null) && (contentLength > 0)) {
            // A body whose length is 0 or missing gets no length, leaving the container to choose
            // the transfer encoding. Only a missing body forces length 0.
            res.setContentLength(contentLength);
        } else if (remoteStream == null) {
            //handle case of no body, avoid using chunk encoding
            res.setContentLength(0);
        }

        //copy/stream body
        if (remoteStream != null) {
            streamData(remoteStream, res);
        }
    }

    /**
     * Connection-level and body-framing headers that must not be copied from the remote response.
     * Matched through the lowercased lookup in forwardToClient.
     */
    private static HeaderFilterSet FILTERED_HEADERS
            = HeaderFilterSet.setOf("Connection",
            "Content-Length",
            "Content-Type",
            "Keep-Alive",
            "Server",
            "Trailer",
            "Transfer-Encoding");

    //
    // Helper functions for extracting data from headers
    //

    private static <T> T getHeaderValue(@NotNull final HttpMethod method, @NotNull final String name, @NotNull final Parser<T> parser,
                                        @Nullable final T defaultValue) {
        final Header hdr = method.getResponseHeader(name);
        if (hdr != null) {
            try {
                return parser.parse(hdr.getValue());
            } catch (ParsingException e) {
                // On a parse failure, logs the header, value, path and query, then returns the
                // default instead of failing the request.
                LOGGER.log(Level.WARNING, "Unable to parse header: " + name + ", value : '" + hdr.getValue() + "', url: '" + method.getPath() + "'" + ", query: '" + method.getQueryString() + "'", e);
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    private static long getHeaderDateValue(@NotNull final HttpMethod method, @NotNull final String name,
                                           final long defaultValue) {
        final Header hdr = method.getResponseHeader(name);
        if (hdr != null) {
            try {
                // Converts the HTTP date to epoch milliseconds.
                return DateUtil.parseDate(hdr.getValue()).getTime();
            } catch (DateParseException e) {
                LOGGER.log(Level.WARNING, "Unable to parse header: " + name + ", value : '" + hdr.getValue() + "', url: '" + method.getPath() + "'" + ", query: '" + method.getQueryString() + "'", e);
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    private static int getContentLength(@NotNull final HttpMethod method) {
        // The value is trimmed before integer parsing, so " 1024 " gives 1024. A missing or
        // non-numeric header gives 0.
        return getHeaderValue(method, "Content-Length", ParserUtil.trimFilter(IntegerParser.integerParser()), 0);
    }

    private static String getDigest(@NotNull final HttpMethod method) {
        // Uses the ETag value after quote filtering and trimming, or null when it is absent or
        // unparseable.
        return getHeaderValue(method, "ETag", ParserUtil.trimFilter(ParserUtil.quoteFilter(StringParser.stringParser())), null);
    }

    private static String getContentType(@NotNull final HttpMethod method) {
        return getHeaderValue(method, "Content-Type", ParserUtil.trimFilter(StringParser.stringParser()), null);
    }

    //
    // Copy data to output stream
    //

    private void streamData(@NotNull final InputStream in, @NotNull final HttpServletResponse res) {
        OutputStream os = null;
        try {
            os = res.getOutputStream();
            final byte[] buffer = new byte[4096];
            int numread;
            // Copies 4096 bytes at a time until read returns -1 at end of stream.
            while ((numread = in.read(buffer)) != -1) {
                os.write(buffer, 0, numread);
            }
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Failed to stream response body from remote server to client. Url: " +  remoteReq.getPath() + ", Query: " + remoteReq.getQueryString(), e);
            // The failure is logged and swallowed, so forwardToClient returns normally even if the
            // client received only part of the body.
            return;
        } finally {
            // Both streams are closed quietly on every path. Closing the servlet output stream
            // also commits the response.
            IOUtils.closeQuietly(os);
            IOUtils.closeQuietly(in);
        }
    }
}
