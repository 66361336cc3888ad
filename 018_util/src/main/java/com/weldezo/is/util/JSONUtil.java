package com.weldezo.is.util;

import java.util.Map;

import net.sf.json.JSONObject;

import org.jetbrains.annotations.NotNull;

/**
 * Helpers for json-lib objects.
 */
public final class JSONUtil {

    /**
     * Sets each entry of the map as a string member of the object.
     */
    public static void addAttributes(@NotNull JSONObject object, @NotNull Map<String, String> attributes) {
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            object.element(attribute.getKey(), attribute.getValue());
        }
    }

    private JSONUtil() {
    }
}
