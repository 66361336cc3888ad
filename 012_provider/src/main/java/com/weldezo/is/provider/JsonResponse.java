package com.weldezo.is.provider;

import com.weldezo.is.util.callbacks.Option;

import net.sf.json.util.JSONUtils;

import org.jetbrains.annotations.NotNull;

/**
 * JSON text as the client asked for it: with a callback, the script calling it with the value and the
 * request's id ("callback(value,"id");"), else the value alone.
 */
public class JsonResponse {

  /**
   * The text as a JSON string, handed to the callback.
   */
  @NotNull
  public static String generateJSONP(@NotNull Option<String> callback, @NotNull String data, @NotNull String id) {
    return jsonp(callback, JSONUtils.quote(data), id);
  }

  @NotNull
  static String jsonp(@NotNull Option<String> callback, @NotNull String json, @NotNull String id) {
    if (!callback.isDefined()) {
      return json;
    }
    return callback.get() + '(' + json + ',' + JSONUtils.quote(id) + ");";
  }

  private JsonResponse() {
  }
}
