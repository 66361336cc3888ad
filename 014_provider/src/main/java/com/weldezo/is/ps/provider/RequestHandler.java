/*
 * Contract every dispatcher target meets: given a built request and its processing status, return
 * a non-null response or throw ApplicationException.
 */
package com.weldezo.is.ps.provider;

import com.weldezo.is.provider.ProcessingStatus;
import com.weldezo.is.provider.Response;
import com.weldezo.is.util.error.ApplicationException;

import org.jetbrains.annotations.NotNull;

/**
 * Answers the requests of one request type.
 */
public interface RequestHandler {

    @NotNull
    Response getResponse(@NotNull Request request, @NotNull ProcessingStatus status) throws ApplicationException;
}
