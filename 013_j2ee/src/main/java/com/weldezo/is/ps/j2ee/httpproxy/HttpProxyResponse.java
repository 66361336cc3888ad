package com.weldezo.is.ps.j2ee.httpproxy;

import com.weldezo.is.provider.Response;

import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;

/**
 * The answer of another server to a request proxied to it, to be handed on to this server's client.
 */
public interface HttpProxyResponse {

    /**
     * Writes the status, headers and body to the client.
     */
    void forwardToClient(@NotNull HttpServletResponse res);

    /**
     * What the answer was (status, length, digest, type, expiry), for the request's tracking attributes.
     */
    Response createResponseAttr();

    /**
     * Frees the connection to the other server; the answer cannot be read afterwards.
     */
    void release();
}
