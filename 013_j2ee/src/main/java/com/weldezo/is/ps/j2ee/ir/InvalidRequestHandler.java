/*
 * Never returns: every call throws an IZoomException with INVALID_REQUEST and the request type in
 * its message, so the caller's error handling produces the answer.
 */
package com.weldezo.is.ps.j2ee.ir;

import com.weldezo.is.ir.provider.IRRequest;
import com.weldezo.is.ir.provider.session.Session;
import com.weldezo.is.provider.Response;
import com.weldezo.is.ps.provider.IZoomException;
import com.weldezo.is.util.callbacks.Option;

import org.jetbrains.annotations.NotNull;

/**
 * Refuses the request types image rendering does not serve.
 */
public class InvalidRequestHandler implements RequestHandler {

  @NotNull
  @Override
  public Response getResponse(@NotNull Option<Session> session, @NotNull IRRequest request) throws IZoomException {
    throw new IZoomException(IZoomException.INVALID_REQUEST,
                             "Unsupported request type for image rendering: " + request.getRequestType());
  }
}
