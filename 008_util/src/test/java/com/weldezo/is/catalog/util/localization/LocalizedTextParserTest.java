/*
 * Tests that markup such as "text^loc=xx^text" parses into localized text and is read for a locale
 * through a LocaleMap. The untagged text is used only when the map has an empty fallback entry,
 * and an empty map returns the markup unchanged. Two malformed inputs give their own error codes.
 */
package com.weldezo.is.catalog.util.localization;

import com.weldezo.is.util.text.ParsingException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class LocalizedTextParserTest {

    @Test
    public void localizedTextForLocale() throws Exception {
        String markup = "Logo^loc=en^Logo EN^loc=ja-JP^Logo JA";
        LocalizedText text = LocalizedTextParser.localizedTextParser().parse(markup);
        LocaleMap.Builder builder = LocaleMap.localeMapBuilder().add("EN", "en", "").add("ja", "ja-JP", "");
        LocaleMap noFallback = builder.getProduct();
        // The builder is reused after noFallback was produced, yet noFallback still lacks the
        // fallback entry, as the "fr" checks show.
        LocaleMap withFallback = builder.add("", "").getProduct();

        assertEquals("Logo EN", text.get(noFallback, "en"));
        // "JA" reaches the ja-JP text through the map entry ("ja", "ja-JP").
        assertEquals("Logo JA", text.get(noFallback, "JA"));
        // Without a fallback entry, a locale the map does not know gives an empty string rather
        // than the untagged text.
        assertEquals("", text.get(noFallback, "fr"));
        assertEquals("Logo", text.get(withFallback, "fr"));
        assertEquals(markup, text.get(LocaleMap.EMPTY_LOCALE_MAP, "en"));
        assertEquals("Plain", LocalizedTextParser.localizedTextParser().parse("Plain").get(noFallback, "fr"));
    }

    @Test
    public void errorCodes() {
        // A locale given twice fails with code 4.
        assertCode(4, "A^loc=en^B^loc=en^C");
        // A locale tag with no text after it fails with code 7.
        assertCode(7, "A^loc=en^B^loc=fr");
    }

    private static void assertCode(int code, String value) {
        try {
            LocalizedTextParser.localizedTextParser().parse(value);
            fail(value);
        } catch (ParsingException e) {
            assertEquals(code, e.getCode());
        }
    }
}
