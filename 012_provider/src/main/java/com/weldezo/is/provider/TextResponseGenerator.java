/*
 * Serializes a property map into response bytes. The public entry points differ only in whether
 * comment lines are written and which JSONP callback is used, and all of them go through one
 * private generate. That method first copies the map into a sorted string map and then switches on
 * the format: XML is built as a DOM and written by XMLUtil, and every other format builds a string
 * that is then encoded.
 */
package com.weldezo.is.provider;

import com.weldezo.is.util.TextEncodingTypeEnum;
import com.weldezo.is.util.XMLUtil;
import com.weldezo.is.util.callbacks.Option;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import net.sf.json.JSONObject;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Properties as a text response, in UTF-8: TEXT and PROPS "name=value" lines (after the "#S7Z OK"
 * and date comment lines, unless without comments), XML a properties element with a property
 * element each, JSON an object, JAVASCRIPT that object passed to the handler (JSONP). Names are
 * sorted; an absent value is empty.
 */
public final class TextResponseGenerator {

  @NotNull
  public static byte[] generate(@NotNull Map<?, ?> props, @NotNull TextResponseTypeEnum format, @NotNull String jsonId,
                                @NotNull String jsonHandler) {
    return generate(props, format, jsonId, callbackToOption(jsonHandler), true);
  }

  @NotNull
  public static byte[] generateNoTextComments(@NotNull Map<?, ?> props, @NotNull TextResponseTypeEnum format,
                                              @NotNull String jsonId, @NotNull String jsonHandler) {
    return generate(props, format, jsonId, callbackToOption(jsonHandler), false);
  }

  /**
   * An error's properties; JSON and JAVASCRIPT call the default error handler.
   */
  @NotNull
  public static byte[] generateError(@NotNull Map<?, ?> props, @NotNull TextResponseTypeEnum format, @NotNull String jsonId) {
    // Both JSON and JAVASCRIPT errors are sent as JAVASCRIPT, so an error always goes to the
    // default callback even when plain JSON was asked for; other formats pass through unchanged.
    final boolean json = format == TextResponseTypeEnum.JSON || format == TextResponseTypeEnum.JAVASCRIPT;
    return generate(props, json ? TextResponseTypeEnum.JAVASCRIPT : format, jsonId,
                    Option.some(JsonResponse.DEFAULT_ERROR_CALLBACK), true);
  }

  /**
   * None for an empty handler.
   */
  @NotNull
  public static Option<String> callbackToOption(@NotNull String jsonHandler) {
    return jsonHandler.isEmpty() ? Option.<String>none() : Option.some(jsonHandler);
  }

  @NotNull
  private static byte[] generate(@NotNull Map<?, ?> props, @NotNull TextResponseTypeEnum format, @NotNull String jsonId,
                                 @NotNull Option<String> callback, boolean comments) {
    final Map<String, String> sorted = new TreeMap<String, String>();
    for (Map.Entry<?, ?> entry : props.entrySet()) {
      // Keys and values go through String.valueOf, so a null key becomes "null"; when two keys
      // share the same text, the one met later in the map's iteration wins.
      sorted.put(String.valueOf(entry.getKey()), entry.getValue() == null ? "" : String.valueOf(entry.getValue()));
    }
    final String text;
    switch (format) {
      case XML:
        final Document doc = XMLUtil.createDocument();
        final Element root = XMLUtil.createElement(doc, "properties");
        doc.appendChild(root);
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
          final Element property = XMLUtil.createElement(doc, "property");
          property.setAttribute("name", entry.getKey());
          property.setAttribute("value", entry.getValue());
          root.appendChild(property);
        }
        try {
          // XML returns its bytes straight from XMLUtil and never reaches the final encoding step.
          return XMLUtil.toXMLBytes(doc, TextEncodingTypeEnum.UTF_8, false);
        } catch (UnsupportedEncodingException e) {
          // Every JVM supports UTF-8, so this exception is not expected.
          throw new AssertionError(e);
        }
      case JSON:
        text = JSONObject.fromObject(sorted).toString();
        break;
      case JAVASCRIPT:
        // The JSON text is handed to JsonResponse together with the callback and jsonId; an empty
        // handler has already become none.
        text = JsonResponse.generateJSONP(callback, JSONObject.fromObject(sorted).toString(), jsonId);
        break;
      // TEXT, PROPS and any other format not named above all fall through to this case.
      default:
        final StringBuilder lines = new StringBuilder();
        if (comments) {
          // The second comment line is the current Date's toString, so this output differs from
          // call to call.
          lines.append("#S7Z OK\n#").append(new Date()).append('\n');
        }
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
          lines.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
        }
        text = lines.toString();
    }
    return text.getBytes(StandardCharsets.UTF_8);
  }

  private TextResponseGenerator() {
  }
}
