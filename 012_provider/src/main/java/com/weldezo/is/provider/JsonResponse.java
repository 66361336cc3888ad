package com.weldezo.is.provider;

import com.weldezo.is.util.callbacks.Option;

import net.sf.json.util.JSONUtils;

import org.jetbrains.annotations.NotNull;

/**
 * JSON data wrapped for a script tag (JSONP): a call of the client's handler, or of the default
 * one, with the data and the request's id.
 */
public final class JsonResponse {
  public static final String DEFAULT_CALLBACK = "jsonResponse";
  public static final String DEFAULT_ERROR_CALLBACK = "jsonError";

  /**
   * For example jsonResponse({"a":"1"},"id7");
   */
  @NotNull
  public static String generateJSONP(@NotNull Option<String> callback, @NotNull String data, @NotNull String id) {
    return callback.getOrElse(DEFAULT_CALLBACK) + '(' + data + ',' + JSONUtils.quote(id) + ");";
  }

  private JsonResponse() {
  }
}
