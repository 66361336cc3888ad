/*
 * Serves one POST endpoint: handle() accepts only method POST on exactly expectedUri, reads the
 * whole request body and decodes it as UTF-8. It hands the text to the PostResponder and sends the
 * returned string back as a UTF-8 entity. A ResponderException raised inside these steps is logged
 * and answered with status 500 and its message as reason phrase; other exceptions leave handle()
 * to the caller.
 */
package com.weldezo.is.util.net;

import com.weldezo.is.util.ConversionUtil;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.RequestLine;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpDateGenerator;
import org.apache.http.protocol.HttpRequestHandler;
import org.jetbrains.annotations.NotNull;

public class PostTextHandler implements HttpRequestHandler {
    @NotNull
    private static final Logger LOGGER = Logger.getLogger(PostTextHandler.class.getName());

    @NotNull
    private final String expectedUri;
    @NotNull
    private final PostResponder responder;

    public PostTextHandler(@NotNull String expectedUri, @NotNull PostResponder responder) {
        this.expectedUri = expectedUri;
        this.responder = responder;
    }

    public void handle(HttpRequest httpRequest, HttpResponse httpResponse, HttpContext httpContext) throws HttpException, IOException {
        try {
            RequestLine requestLine = httpRequest.getRequestLine();
            if (! "POST".equals(requestLine.getMethod())) {
                throw new ResponderException("Method not supported: " + requestLine.getMethod());
            }
            // Compared with equals against the raw request URI, so an added query string or
            // trailing slash counts as unmapped.
            if (!expectedUri.equals(requestLine.getUri())) {
                throw new ResponderException("Unmapped uri: " + requestLine.getUri());
            }

            // The cast relies on the POST request carrying an entity.
            HttpEntity entity = ((HttpEntityEnclosingRequest) httpRequest).getEntity();
            InputStream content = entity.getContent();
            byte[] data = IOUtils.toByteArray(content);
            {
                // The declared length is compared with the bytes read only when assertions are
                // enabled.
                int len = ConversionUtil.toInt(entity.getContentLength());
                assert len == data.length;
            }

            String response = responder.getResponse(new String(data, "UTF-8"));
            httpResponse.setEntity(new StringEntity(response, "UTF-8"));
        }
        catch (ResponderException e) {
            handleError(httpResponse, e);
        }
    }

    private static void handleError(HttpResponse httpResponse, ResponderException e) {
        LOGGER.log(Level.SEVERE, "Failed to handler request", e);
        // No entity is set, so the response carries only the status and reason phrase.
        httpResponse.setStatusCode(500);
        httpResponse.setReasonPhrase(e.getMessage());
    }

    @NotNull
    private static String toHttpDate(long time) {
        // Formats epoch milliseconds as an HTTP date in GMT, with US day and month names.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(HttpDateGenerator.GMT);
        return format.format(time);
    }
}
