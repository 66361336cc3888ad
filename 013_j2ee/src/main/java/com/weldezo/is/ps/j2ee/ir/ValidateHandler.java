/*
 * Answers a fixed two-line plain-text report, the OK line and then '#' with the current date, and
 * sets the request type on the response. Nothing else of the request is read.
 */
package com.weldezo.is.ps.j2ee.ir;

import com.weldezo.is.ir.provider.IRRequest;
import com.weldezo.is.ir.provider.session.Session;
import com.weldezo.is.provider.Response;
import com.weldezo.is.provider.ResponseData;
import com.weldezo.is.util.IOUtil;
import com.weldezo.is.util.MimeTypeEnum;
import com.weldezo.is.util.callbacks.Option;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * req=validate: the request was built, its vignette and materials found in the catalog; answers the
 * OK report.
 */
public class ValidateHandler implements RequestHandler {

  @NotNull
  @Override
  public Response getResponse(@NotNull Option<Session> session, @NotNull IRRequest request) {
    return new Response()
      .setData(ResponseData.createResponseData(IOUtil.toByteArray("#S7Z OK", '#' + new Date().toString()),
                                               MimeTypeEnum.TEXT_PLAIN))
      .setRequestType(request.getRequestType());
  }
}
