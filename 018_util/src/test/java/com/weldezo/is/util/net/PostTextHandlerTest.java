/*
 * Starts an HttpCore server on the loopback address with a PostTextHandler at /upper. Its
 * responder upper-cases the request body and throws ResponderException on an empty one. The test
 * checks a plain POST, a round trip of non-ASCII text, and the error reply, where the exception
 * message comes back as the HTTP reason phrase with status 500.
 */
package com.weldezo.is.util.net;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;
import org.jetbrains.annotations.NotNull;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PostTextHandlerTest {

    private static HttpURLConnection post(HttpServer server, String uri, String body) throws Exception {
        final HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getLocalPort() + uri).openConnection();
        // Asking for output turns the default GET into a POST; the body is written as UTF-8, and
        // no Content-Type is set here.
        connection.setDoOutput(true);
        final OutputStream out = connection.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        return connection;
    }

    @Test
    public void answersPost() throws Exception {
        final PostResponder responder = new PostResponder() {
            @NotNull
            public String getResponse(@NotNull String body) throws ResponderException {
                if (body.isEmpty()) {
                    throw new ResponderException("Empty body");
                }
                return body.toUpperCase();
            }
        };
        final HttpServer server = ServerBootstrap.bootstrap()
            .setLocalAddress(java.net.InetAddress.getLoopbackAddress())
            .registerHandler("/upper", new PostTextHandler("/upper", responder))
            .create();
        server.start();
        try {
            final HttpURLConnection ok = post(server, "/upper", "hello");
            assertEquals(200, ok.getResponseCode());
            // ISO-8859-1 is enough here because the answer is plain ASCII.
            assertEquals("HELLO", IOUtils.toString(ok.getInputStream(), "ISO-8859-1"));

            // the request is read as UTF-8, and the answer comes back in the same text
            final HttpURLConnection wide = post(server, "/upper", "\u0142\u00f3d\u017a \u043c\u0438\u0440");
            assertEquals("\u0141\u00d3D\u0179 \u041c\u0418\u0420", IOUtils.toString(wide.getInputStream(), "UTF-8"));

            final HttpURLConnection failed = post(server, "/upper", "");
            assertEquals(500, failed.getResponseCode());
            assertEquals("Empty body", failed.getResponseMessage());
        } finally {
            // Allows up to one second for open connections before the server stops.
            server.shutdown(1, TimeUnit.SECONDS);
        }
    }
}
