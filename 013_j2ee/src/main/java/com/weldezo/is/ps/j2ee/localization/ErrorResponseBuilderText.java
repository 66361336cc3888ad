/*
 * Builds the error response as a UTF-8 plain-text message whose text ErrorMessageBuilder picks for
 * the detail level. The response is tagged with the request type and keeps the throwable itself
 * next to the text.
 */
package com.weldezo.is.ps.j2ee.localization;

import com.weldezo.is.provider.ErrorDetailEnum;
import com.weldezo.is.provider.RequestTypeEnum;
import com.weldezo.is.provider.Response;
import com.weldezo.is.provider.ResponseData;
import com.weldezo.is.util.MimeTypeEnum;
import com.weldezo.is.util.TextEncodingTypeEnum;

import org.jetbrains.annotations.NotNull;

/**
 * The error as plain text (UTF-8).
 */
public class ErrorResponseBuilderText implements ErrorResponseBuilder {

  @Override
  @NotNull
  public Response build(@NotNull Throwable reason, @NotNull ErrorMessageBuilder messageBuilder,
                        @NotNull ErrorDetailEnum detailLevel, @NotNull RequestTypeEnum requestType) {
    return new Response()
        .setData(ResponseData.createResponseMessage(messageBuilder.getMessage(reason, detailLevel),
                                                    TextEncodingTypeEnum.UTF_8, MimeTypeEnum.TEXT_PLAIN))
        .setRequestType(requestType)
        .setException(reason);
  }
}
