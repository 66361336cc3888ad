package com.weldezo.is.ps.j2ee.localization;

import com.weldezo.is.provider.ErrorDetailEnum;
import com.weldezo.is.provider.RequestTypeEnum;
import com.weldezo.is.provider.Response;

import org.jetbrains.annotations.NotNull;

/**
 * The response that tells the client of an error, its text from the message builder.
 */
public interface ErrorResponseBuilder {

  @NotNull
  Response build(@NotNull Throwable reason, @NotNull ErrorMessageBuilder messageBuilder,
                 @NotNull ErrorDetailEnum detailLevel, @NotNull RequestTypeEnum requestType);
}
