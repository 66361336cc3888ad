/*
 * Renders UserData as a plain string through one shared converter instance. With no properties it
 * returns the original text of the unformatted part; otherwise it joins the properties into
 * "key=value" lines separated by newlines, in map iteration order.
 */
package com.weldezo.is.provider;

import com.weldezo.is.catalog.util.localization.LocalizedText;
import com.weldezo.is.util.OneWayConverter;

import java.util.Map;

import org.apache.commons.beanutils.ConversionException;
import org.jetbrains.annotations.NotNull;

public class UserDataToStringConverter extends OneWayConverter<UserData, String> {
    @NotNull
    public static OneWayConverter<UserData, String> userDataToStringConverter() {
        return INSTANCE;
    }

    @Override
    @NotNull
    public String convert(@NotNull UserData src) throws ConversionException {
        if (src.props.isEmpty()) {
            // Runs even when the text is empty, giving whatever buildOriginalText returns for
            // empty text.
            return src.unformatted.buildOriginalText();
        } else {
            final StringBuilder result = new StringBuilder();
            for (Map.Entry<String, LocalizedText> entry : src.props.entrySet()) {
                final String key = entry.getKey();
                final String value = entry.getValue().buildOriginalText();
                result.append(key).append('=').append(value).append('\n');
            }
            // Drops the trailing newline. The loop ran at least once because props are non-empty,
            // so this never cuts into content: {a: "1"} builds "a=1\n" and returns "a=1".
            result.setLength(result.length() - 1);
            return result.toString();
        }
    }

    private static final UserDataToStringConverter INSTANCE = new UserDataToStringConverter();

    private UserDataToStringConverter() {
        super(UserData.class, String.class);
    }
}
