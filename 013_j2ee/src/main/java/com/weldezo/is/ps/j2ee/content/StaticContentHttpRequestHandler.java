/*
 * Serves static content requests: POST bodies are wrapped and then handled like GET, GET and HEAD
 * go to the injected StaticContentHandler, and any other method gets a 403 error. Each request
 * gets its own ProcessingStatus, whose timestamps are turned into timing attributes on the
 * request. When a file is missing, the ErrorRedirect is tried first and may proxy a replacement
 * response. Otherwise, and also for an ApplicationException, a plain-text UTF-8 error body is
 * written with no-cache headers. Status code, timings, digest, content type and exception are
 * recorded as request attributes.
 */
package com.weldezo.is.ps.j2ee.content;

import com.weldezo.is.provider.ErrorDetailEnum;
import com.weldezo.is.provider.PostRequestWrapper;
import com.weldezo.is.provider.ProcessingStatus;
import com.weldezo.is.provider.RequestTypeEnum;
import com.weldezo.is.provider.Response;
import com.weldezo.is.provider.ResponseData;
import com.weldezo.is.ps.j2ee.ErrorRedirect;
import com.weldezo.is.ps.j2ee.ServletHelperUtil;
import com.weldezo.is.ps.j2ee.httpproxy.HttpProxyResponse;
import com.weldezo.is.ps.j2ee.localization.ErrorMessageBuilder;
import com.weldezo.is.ps.j2ee.localization.ErrorResponseBuilder;
import com.weldezo.is.ps.j2ee.localization.ErrorResponseBuilderText;
import com.weldezo.is.ps.provider.IZoomException;
import com.weldezo.is.util.ErrorSubType;
import com.weldezo.is.util.MimeTypeEnum;
import com.weldezo.is.util.ServerCacheUseEnum;
import com.weldezo.is.util.error.ApplicationException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.web.HttpRequestHandler;

import static javax.servlet.http.HttpServletResponse.SC_FORBIDDEN;
import static javax.servlet.http.HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
import static javax.servlet.http.HttpServletResponse.SC_NOT_FOUND;
import static javax.servlet.http.HttpServletResponse.SC_OK;
import static javax.servlet.http.HttpServletResponse.SC_SERVICE_UNAVAILABLE;

/**
 * Http request handler for static content requests.
 */
public class StaticContentHttpRequestHandler implements HttpRequestHandler {

    //
    // Static data
    //

    @NotNull
    private static final Logger LOGGER = Logger.getLogger(StaticContentHttpRequestHandler.class.getName());

    //
    // Instance data
    //

    @NotNull
    private final StaticContentHandler handler;
    @NotNull
    private final ErrorRedirect errorRedirect;

    public StaticContentHttpRequestHandler(@NotNull final StaticContentHandler handler, @NotNull final ErrorRedirect errorRedirect) {
        this.handler = handler;
        this.errorRedirect = errorRedirect;
    }

    /**
     * HEAD follows exactly the same path as GET.
     */
    public void handleRequest(@NotNull final HttpServletRequest request, @NotNull final HttpServletResponse response) throws ServletException, IOException {
        if ("POST".equals(request.getMethod())) {
            doPost(request, response);
        } else if ("GET".equals(request.getMethod())) {
            doGet(request, response);
        } else if ("HEAD".equals(request.getMethod())) {
            doGet(request, response);
        } else {
            doUnsupportedMethod(request, response);
        }
    }

    private void doGet(@NotNull final HttpServletRequest request, @NotNull final HttpServletResponse response) throws ServletException, IOException {
        final ProcessingStatus processingStatus = new ProcessingStatus();
        try {
            final String netPath = ServletHelperUtil.getNetPath(request);
            handler.handleRequest(netPath, request, response, processingStatus);
            // Tracking attributes are recorded with SC_OK only when the handler returns normally.
            // Exceptions other than the two caught below reach the caller with no tracking
            // attributes set.
            setTrackingRequestAttributes(request, SC_OK, processingStatus);
        } catch (FileNotFoundException e) {
            // The 404 text body is written only when the redirect declines or fails.
            if (!attemptErrorRedirect(request, response, processingStatus, e)) {
                final String message = "Resource not found: " + e.getMessage();
                handleError(request, response, SC_NOT_FOUND, processingStatus, new IZoomException(IZoomException.IMAGE_NOT_FOUND, message, e));
            }
        } catch (ApplicationException e) {
            // An ApplicationException maps to 403, which deriveProcessingStatus turns into 2.
            handleError(request, response, SC_FORBIDDEN, processingStatus, e);
        }
    }

    private void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws IOException, ServletException {
        final PostRequestWrapper wrapper;
        try {
            // Building the wrapper reads from the POST request. An IOException here is treated as
            // the client disconnecting, so only a bare 403 status is set, with no body and no
            // tracking attributes.
            wrapper = new PostRequestWrapper(req);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Client closed connection prematurely on POST request");
            LOGGER.log(Level.FINER, e.getMessage(), e);
            resp.setStatus(SC_FORBIDDEN);
            return;
        }
        // The wrapper, not the original request, is passed on, so all later processing and
        // attributes use it.
        doGet(wrapper, resp);
    }

    private void doUnsupportedMethod(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
        final ProcessingStatus processingStatus = new ProcessingStatus();
        // The exception is never thrown; it only carries the method name into the error body and
        // the log.
        final Throwable e = new ServletException("Unsupported method: " + req.getMethod());
        handleError(req, resp, SC_FORBIDDEN, processingStatus, e);
    }

    /**
     * Status and headers are set before the output stream is written and flushed, because the
     * flush commits the response and later header changes would not reach the client.
     */
    private static void handleError(@NotNull final HttpServletRequest request, @NotNull final HttpServletResponse response, final int status, @NotNull final ProcessingStatus processingStatus, @NotNull final Throwable e) throws IOException {
        // Log the error
        ServletHelperUtil.logError(LOGGER, request, e);
        // Set the status
        response.setStatus(status);
        // Get error detail level
        final ErrorDetailEnum errorDetail = getAttribute(request, "ErrorDetail", ErrorDetailEnum.BRIEF);
        // Get content of the error message
        final String errorStr = getTextResponse(e, errorDetail);
        // The length comes from the encoded bytes rather than from the character count, so
        // Content-Length matches the body. For example, "é" is one character but two bytes.
        final byte[] errorBytes = errorStr.getBytes("UTF-8");
        // Set the response content type
        final String contentType = MimeTypeEnum.TEXT_PLAIN.toString();
        response.setContentType(contentType);
        // Set response attributes
        response.setCharacterEncoding("UTF-8");
        response.setContentLength(errorBytes.length);
        setContentRequestAttributes(request, errorBytes, contentType);
        request.setAttribute("Exception", e);
        response.setHeader("Cache-Control", "no-store");
        response.setHeader("Pragma", "no-cache");
        // Stream the error content to the client
        final OutputStream out = response.getOutputStream();
        out.write(errorBytes);
        out.flush();
        // Marks the send before the timings are computed, so SendTime has a sent time to measure
        // against.
        processingStatus.notifySent();
        setTrackingRequestAttributes(request, status, processingStatus);
    }

    @NotNull
    private static <T> T getAttribute(final HttpServletRequest request, final String name, @NotNull final T defaultValue) {
        // The cast is unchecked, so the default is used only when the attribute is null, not when
        // it holds another type.
        final T result = (T) request.getAttribute(name);
        return result != null ? result : defaultValue;
    }

    private boolean attemptErrorRedirect(@NotNull final HttpServletRequest request, @NotNull final HttpServletResponse response, @NotNull final ProcessingStatus processingStatus, @NotNull final Throwable e) {
        final String staticContentError = (String) request.getAttribute(ErrorSubType.MISSING_STATIC_CONTENT_ERROR.getConfigKey());
        // Any non-null value stored under the missing-static-content key counts as present; its
        // text is ignored.
        if (!errorRedirect.willRedirectStaticRequest(request.getQueryString(), e, staticContentError != null)) {
            return false;
        }

        final HttpProxyResponse proxyRes = errorRedirect.send(request);
        // A null from send means there is no replacement response, so the caller falls back to the
        // 404 body.
        if (proxyRes == null) {
            return false;
        }

        try {
            // Clears any status, headers and buffer the handler already set before the proxied
            // response is copied. On a committed response this throws IllegalStateException, which
            // is caught below.
            response.reset();
            proxyRes.forwardToClient(response);
            final Response responseAttr = proxyRes.createResponseAttr().setException(e);
            processingStatus.notifySent();
            ServletHelperUtil.setAttributes(request, responseAttr, processingStatus);
            return true;
        } catch (IllegalStateException ise) {
            LOGGER.log(Level.WARNING, "Unable to forward error redirected response", ise);
            return false;
        } finally {
            // Runs whether forwarding succeeded or failed, so the remote connection is released on
            // every path after send.
            proxyRes.release();
        }

    }

    @NotNull
    private static String getTextResponse(final Throwable reason, final ErrorDetailEnum detailLevel) {
        final ErrorMessageBuilder errorBuilder = new ErrorMessageBuilder();
        // The request type is fixed to IMG for every static-content error.
        final RequestTypeEnum requestType = RequestTypeEnum.IMG;
        final ErrorResponseBuilder errorResponseBuilder = new ErrorResponseBuilderText();
        final Response response = errorResponseBuilder.build(reason, errorBuilder, detailLevel, requestType);
        assert response.getData().getMimeType() == MimeTypeEnum.TEXT_PLAIN;
        final byte[] data = response.getData().getData();
        assert data != null;
        return new String(data);
    }

    private static void setTrackingRequestAttributes(@NotNull final HttpServletRequest request, final int statusCode, @NotNull final ProcessingStatus processingStatus) {
        request.setAttribute("ProcessingStatus", deriveProcessingStatus(statusCode));
        // Each timing is the gap between two consecutive timestamps. For example, created 100,
        // parsed 105, fetched 130 and sent 150 give 5, 25 and 20. CacheUse is always UNDEFINED
        // here.
        request.setAttribute("ParseTime", processingStatus.getParsedTime() - processingStatus.getCreatedTime());
        request.setAttribute("FetchTime", processingStatus.getFetchedTime() - processingStatus.getParsedTime());
        request.setAttribute("SendTime", processingStatus.getSentTime() - processingStatus.getFetchedTime());
        request.setAttribute("CacheUse", ServerCacheUseEnum.UNDEFINED);
    }

    /**
     * A null argument skips its attribute, leaving any value already on the request untouched.
     */
    static void setContentRequestAttributes(@NotNull final HttpServletRequest request, @Nullable final byte[] data, @Nullable final String contentType) {
        if (data != null) {
            request.setAttribute("Digest", ResponseData.getDigest(data));
        }
        if (contentType != null) {
            request.setAttribute("ContentType", contentType);
        }
    }

    /**
     * Maps 503 to 4, 500 to 3, 403 to 2 and 404 to 1; anything else, including 200, maps to 0.
     * This class itself only passes 200, 403 and 404.
     */
    private static int deriveProcessingStatus(final int statusCode) {
        if (statusCode == SC_SERVICE_UNAVAILABLE)
            return 4;
        if (statusCode == SC_INTERNAL_SERVER_ERROR)
            return 3;
        if (statusCode == SC_FORBIDDEN)
            return 2;
        if (statusCode == SC_NOT_FOUND)
            return 1;
        return 0;
    }
}
