package com.weldezo.is.provider;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.TreeMap;

import net.sf.json.JSONObject;
import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Properties as the text of a response in its format: name=value lines (TEXT, PROPS), a properties
 * XML document, or a JSON object, which a JSON or JAVASCRIPT response with handler= wraps in a call
 * handler(object,"id");.
 */
public class TextResponseGenerator {

    private TextResponseGenerator() {
    }

    @NotNull
    public static byte[] generate(@NotNull Map<?, ?> props, @NotNull TextResponseTypeEnum format, @NotNull String jsonId,
                                  @NotNull String jsonHandler) {
        final Map<String, String> sorted = new TreeMap<String, String>();
        for (Map.Entry<?, ?> entry : props.entrySet()) {
            sorted.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
        }
        final StringBuilder result = new StringBuilder();
        switch (format) {
            case XML:
                result.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<properties>\n");
                for (Map.Entry<String, String> entry : sorted.entrySet()) {
                    result.append("  <property name=\"").append(StringEscapeUtils.escapeXml(entry.getKey())).append("\" value=\"")
                          .append(StringEscapeUtils.escapeXml(entry.getValue())).append("\"/>\n");
                }
                result.append("</properties>\n");
                break;
            case JSON:
            case JAVASCRIPT:
                final String json = JSONObject.fromObject(sorted).toString();
                if (jsonHandler.isEmpty()) {
                    result.append(json);
                } else {
                    result.append(jsonHandler).append('(').append(json).append(",\"")
                          .append(StringEscapeUtils.escapeJavaScript(jsonId)).append("\");");
                }
                break;
            default:
                for (Map.Entry<String, String> entry : sorted.entrySet()) {
                    result.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
                }
        }
        try {
            return result.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * An error's properties (message, title) as the error object of a response, with the request's id.
     */
    @NotNull
    public static byte[] generateError(@NotNull Map<?, ?> props, @NotNull TextResponseTypeEnum format, @NotNull String jsonId) {
        final Map<String, Object> error = new TreeMap<String, Object>();
        for (Map.Entry<?, ?> entry : props.entrySet()) {
            error.put("error." + entry.getKey(), entry.getValue());
        }
        if (!jsonId.isEmpty()) {
            error.put("id", jsonId);
        }
        return generate(error, format, jsonId, "");
    }
}
