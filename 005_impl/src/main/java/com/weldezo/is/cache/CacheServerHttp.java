/*
 * Answers a peer's HTTP fetch of one cache entry from this node's CacheService. It validates the
 * three query parameters, then looks the key up with the requested cache scope. It replies 400 for
 * bad input, 404 for anything that is not a hit, or a Java serialization stream of the
 * last-modified time and payload that CacheClientHttp reads in the same order.
 */
package com.weldezo.is.cache;

import com.weldezo.is.cache.clustering.CacheService;
import com.weldezo.is.util.diskcache.CacheException;
import com.weldezo.is.util.diskcache.CacheKey;
import com.weldezo.is.util.diskcache.DigestKey;
import com.weldezo.is.util.text.ParsingException;

import java.io.IOException;
import java.io.ObjectOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;
import org.springframework.web.HttpRequestHandler;

/**
 * The peer side of {@link CacheClientHttp}: answers a fetch at the cluster's fetch path from this
 * node's cache service. In web.xml it is a Spring HttpRequestHandlerServlet named after this bean.
 */
public class CacheServerHttp implements HttpRequestHandler {
    @NotNull
    private final CacheService cacheService;

    public CacheServerHttp(@NotNull CacheService cacheService) {
        this.cacheService = cacheService;
    }

    @Override
    public void handleRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        final String clientId = request.getParameter(CacheClientHttp.CLIENT_ID);
        final String keyDigest = request.getParameter(CacheClientHttp.KEY);
        final String useCache = request.getParameter(CacheClientHttp.USE_CACHE);
        final CacheKey key;
        final UseCacheEnum use;
        try {
            // A missing parameter shares the 400 path with parse errors, and the exception message
            // becomes the reason.
            if (clientId == null || keyDigest == null || useCache == null) {
                throw new IllegalArgumentException("clientId, key and useCache are required");
            }
            key = DigestKey.createDigestKeyFromBase16Digest(keyDigest);
            // valueOf needs the exact enum name, for example ALL; "all" throws
            // IllegalArgumentException and gets 400.
            use = UseCacheEnum.valueOf(useCache);
        } catch (ParsingException | IllegalArgumentException e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
            return;
        }
        final CacheServerEntry entry;
        try {
            entry = cacheService.get(clientId, key, use);
        } catch (CacheException e) {
            // A lookup error surfaces as a servlet error, not 400. The client counts it as a
            // failed fetch, since the status is neither 200 nor 404.
            throw new ServletException(e);
        }
        // A failed entry is not a hit either, so the peer reports it as a plain miss.
        if (!entry.isCacheHit()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        response.setContentType("application/x-java-serialized-object");
        final ObjectOutputStream out = new ObjectOutputStream(response.getOutputStream());
        // Long first, then the payload: the order CacheClientHttp reads, so both sides must change
        // together.
        out.writeLong(entry.getLastModified());
        out.writeObject(entry.getPayload());
        out.flush();
    }
}
