package com.weldezo.is.catalog.util.localization;

import com.weldezo.is.util.text.Parser;
import com.weldezo.is.util.text.ParsingException;

import org.jetbrains.annotations.NotNull;

/**
 * Parses text into a {@link LocalizedText} object.
 * <p/>
 * Here's an example:
 * <p/>
 * INPUT Artwork_logo^loc=en^Artwork_logo^loc=ja-JP^Artwork_logo_JA_JP^loc=en-GB^Artwork_logo_EN_GB
 * Legacy text: Artwork_logo
 * en: Artwork_logo
 * ja-JP: Artwork_logo_JA_JP
 * en-GB: Artwork_logo_EN_GB
 */
public class LocalizedTextParser implements Parser<LocalizedText> {

    private static final Parser<LocalizedText> LOCALIZED_TEXT_PARSER= new LocalizedTextParser();

    @NotNull
    public static Parser<LocalizedText> localizedTextParser() {
        return LOCALIZED_TEXT_PARSER;
    }

    private LocalizedTextParser() {
    }

    public static final String LOC_TOKEN_START = "^loc=";
    public static final String LOC_TOKEN_END = "^";

    /**
     * Example: "A^loc=en^B^loc=fr^C" gives legacy "A", en:"B" and fr:"C". Text without "^loc="
     * becomes legacy only.
     */
    @Override
    public LocalizedText parse(@NotNull String value) throws ParsingException {
        // no locale markers => simple case
        int nextLocTokenIdx = value.indexOf(LOC_TOKEN_START);

        if (nextLocTokenIdx == -1) {
            return new LocalizedText(value);
        }

        LocalizedText.Builder builder = new LocalizedText.Builder();

        int idx = 0;

        builder.setLegacy(value.substring(idx, nextLocTokenIdx));
        idx = nextLocTokenIdx;

        // at this point index of next token is known. Now lookup index of token after
        nextLocTokenIdx = value.indexOf(LOC_TOKEN_START, nextLocTokenIdx + LOC_TOKEN_START_LENGTH);

        // there are two possibilities: next token is found or this is the last one in the string
        while (nextLocTokenIdx != -1) {
            // Each slice runs from one "^loc=" up to the next. Searching from past the current
            // token's length keeps it from being found again.
            addEntry(builder, value.substring(idx, nextLocTokenIdx));
            // get index of next token
            idx = nextLocTokenIdx;
            nextLocTokenIdx = value.indexOf(LOC_TOKEN_START, nextLocTokenIdx + LOC_TOKEN_START_LENGTH);

        }
        addEntry(builder, value.substring(idx));

        return builder.getProduct();
    }

    /**
     * This is set after the singleton is built during class initialization. It is read only inside
     * parse, which runs later.
     */
    private static final int LOC_TOKEN_START_LENGTH = LOC_TOKEN_START.length();

    /**
     * Add entry in the complex value to the builder.
     *
     * @param builder Builder of localized values
     * @param entry Entry from value that starts with locale token
     */
    private static void addEntry(@NotNull LocalizedText.Builder builder, @NotNull String entry) throws ParsingException {

        assert entry.startsWith(LOC_TOKEN_START) : "Internal error, expect entry to start with localization token";

        // look for terminating token in the entry
        int idx = entry.indexOf(LOC_TOKEN_END, LOC_TOKEN_START_LENGTH);
        // The locale ends at the first '^' after "^loc=", so a locale cannot contain '^' while the
        // text may. "^loc=en" with no closing '^' fails with code 7.
        if (idx == -1) {
            throw new ParsingException(7,
                    "Localization token is incomplete", null);
        }

        // extract locale and text
        String locale = entry.substring(LOC_TOKEN_START_LENGTH, idx);
        String text = entry.substring(idx + LOC_TOKEN_END.length());

        // Locales compare case-sensitively, so "en" and "EN" are both accepted.
        if (builder.containsLocale(locale)) {
            throw new ParsingException(4,
                    "Text contains duplicate locale: " + locale, null);
        }

        builder.addLocalized(locale, text);
    }
}
