package com.weldezo.is.provider;

import com.weldezo.is.util.TextEncodingTypeEnum;
import com.weldezo.is.util.XMLUtil;
import com.weldezo.is.util.callbacks.Option;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Map;

import net.sf.json.util.JSONUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Name/value pairs (an absent value as empty text) as the text of a response in UTF-8, in each
 * {@link TextResponseTypeEnum}: TEXT and PROPS as "name=value" lines after a comment line with the time, XML as a
 * properties element, JSON and JAVASCRIPT as a JSON object, handed to the handler (the callback) when there is one.
 */
public class TextResponseGenerator {

  @NotNull
  public static byte[] generate(@NotNull Map<?, ?> props, @NotNull TextResponseTypeEnum type, @NotNull String jsonId,
                                @NotNull String jsonHandler) {
    return generate(props, type, jsonId, jsonHandler, true);
  }

  /**
   * As generate, without the comment line of TEXT and PROPS.
   */
  @NotNull
  public static byte[] generateNoTextComments(@NotNull Map<?, ?> props, @NotNull TextResponseTypeEnum type,
                                              @NotNull String jsonId, @NotNull String jsonHandler) {
    return generate(props, type, jsonId, jsonHandler, false);
  }

  /**
   * The handler= value as a callback: none when empty.
   */
  @NotNull
  public static Option<String> callbackToOption(@NotNull String jsonHandler) {
    return jsonHandler.isEmpty() ? Option.<String>none() : Option.some(jsonHandler);
  }

  @NotNull
  private static byte[] generate(@NotNull Map<?, ?> props, @NotNull TextResponseTypeEnum type, @NotNull String jsonId,
                                 @NotNull String jsonHandler, boolean textComments) {
    final String text;
    switch (type) {
      case XML:
        final Document doc = XMLUtil.createDocument();
        final Element root = XMLUtil.createElement(doc, "properties");
        for (Map.Entry<?, ?> entry : props.entrySet()) {
          final Element property = XMLUtil.createElement(doc, "property");
          property.setAttribute("name", String.valueOf(entry.getKey()));
          property.setAttribute("value", text(entry.getValue()));
          root.appendChild(property);
        }
        doc.appendChild(root);
        text = XMLUtil.toXMLString(doc, TextEncodingTypeEnum.UTF_8, false);
        break;
      case JSON:
      case JAVASCRIPT:
        final StringBuilder json = new StringBuilder();
        for (Map.Entry<?, ?> entry : props.entrySet()) {
          json.append(json.length() == 0 ? '{' : ',').append(JSONUtils.quote(String.valueOf(entry.getKey())))
              .append(':').append(JSONUtils.quote(text(entry.getValue())));
        }
        text = JsonResponse.jsonp(callbackToOption(jsonHandler), json.length() == 0 ? "{}" : json + "}", jsonId);
        break;
      default:
        final StringBuilder lines = new StringBuilder();
        if (textComments) {
          lines.append('#').append(new Date()).append('\n');
        }
        for (Map.Entry<?, ?> entry : props.entrySet()) {
          lines.append(entry.getKey()).append('=').append(text(entry.getValue())).append('\n');
        }
        text = lines.toString();
    }
    try {
      return text.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new AssertionError(e);
    }
  }

  /**
   * A value as text, empty for none.
   */
  @NotNull
  private static String text(@Nullable Object value) {
    return value == null ? "" : value.toString();
  }

  private TextResponseGenerator() {
  }
}
