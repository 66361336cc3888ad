package com.weldezo.is.ps.j2ee.ir;

import com.weldezo.is.ir.provider.IRRequest;
import com.weldezo.is.ir.provider.session.Session;
import com.weldezo.is.provider.Response;
import com.weldezo.is.util.callbacks.Option;
import com.weldezo.is.util.error.ApplicationException;

import org.jetbrains.annotations.NotNull;

/**
 * Answers the image rendering requests of one request type or debug mode.
 */
public interface RequestHandler {

  @NotNull
  Response getResponse(@NotNull Option<Session> session, @NotNull IRRequest request) throws ApplicationException;
}
