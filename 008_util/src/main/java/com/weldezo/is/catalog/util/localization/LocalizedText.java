/*
 * Represents text as one legacy string plus an ordered list of per-locale entries, and picks the
 * string to show for a locale with the help of a LocaleMap. Its wire form puts the legacy text
 * first, followed by "^loc=" + locale + "^" + text for each entry. buildOriginalText writes this
 * form, and LocalizedTextParser reads it back through Builder.setText. Instances are built
 * directly or through the Builder, which the JAXB Adapter uses. A binary Serializer stores the
 * legacy string and then the entry list, and load reads them back in the same order.
 */
package com.weldezo.is.catalog.util.localization;

import com.weldezo.is.util.Buildable;
import com.weldezo.is.util.Factory;
import com.weldezo.is.util.collections.CollectionUtil;
import com.weldezo.is.util.serializers.Serializer;
import com.weldezo.is.util.text.ParsingException;
import com.weldezo.is.util.xml.BuildableXmlAdapter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jetbrains.annotations.NotNull;

import static com.weldezo.is.catalog.util.localization.LocalizedTextEntry.localizedTextEntrySerializer;
import static com.weldezo.is.catalog.util.localization.LocalizedTextParser.LOC_TOKEN_END;
import static com.weldezo.is.catalog.util.localization.LocalizedTextParser.LOC_TOKEN_START;
import static com.weldezo.is.util.StringUtil.quote;
import static com.weldezo.is.util.serializers.ListSerializer.listSerializer;
import static com.weldezo.is.util.serializers.StringSerializer.stringSerializer;

@XmlJavaTypeAdapter(type = LocalizedText.Builder.class, value = LocalizedText.Adapter.class)
public class LocalizedText implements Buildable<LocalizedText,LocalizedText.Builder>, Serializable {

    //--------------------------------------------------------------------------
    //  Construction
    //--------------------------------------------------------------------------

    public static Serializer<LocalizedText> localizedTextSerializer() {
        return SERIALIZER;
    }

    /**
     * Returns one shared instance with empty legacy text and no entries.
     */
    public static LocalizedText localizedText() {
        return EMPTY_LOCALIZED_TEXT;
    }

    @NotNull
    public static LocalizedText localizedText(@NotNull String legacy, @NotNull LocalizedTextEntry... entries) {
        return new LocalizedText(legacy, CollectionUtil.listOf(entries));
    }

    /**
     * Translates map of {@code LocalizedText} to map of {@code String}.
     *
     * @param localeMap - {@code LocaleMap} to use to determine content of each {@link String}.
     * @param locale - locale to translate to..
     * @param map - a map of LocalizedText to key.
     * @param <K> - type of map keys.
     * @return new instance of map of {@code String}
     */
    public static <K> Map<K,String> localize(@NotNull LocaleMap localeMap, @NotNull String locale, @NotNull Map<K, LocalizedText> map) {
        // Uses a TreeMap, so the result is sorted by the keys' natural order and keys must be
        // mutually comparable.
        Map<K,String> result= new TreeMap<K, String>();
        for (Map.Entry<K,LocalizedText> entry : map.entrySet()) {
            K key= entry.getKey();
            String value= entry.getValue().get(localeMap, locale);
            result.put(key, value);
        }
        return result;
    }

    private LocalizedText() {
        this("");
    }

    /**
     * The assertion runs only when assertions are enabled; legacy text containing "^loc=" would be
     * read back by the parser as a locale entry.
     */
    public LocalizedText(@NotNull String legacy) {
        assert !legacy.contains(LOC_TOKEN_START) : "Locale delimiter found in non-localized text";
        this.legacy = legacy;
    }

    /**
     * The entries go into mutableLocalized, which is already initialised here because field
     * initialisers run before the constructor body, wherever the fields are declared.
     */
    public LocalizedText(@NotNull String legacy, @NotNull List<LocalizedTextEntry> localized) {
        assert !legacy.contains(LOC_TOKEN_START) : "Locale delimiter found in non-localized text";
        this.legacy = legacy;
        mutableLocalized.addAll(localized);
    }

    //--------------------------------------------------------------------------
    //  Queries
    //--------------------------------------------------------------------------

    @NotNull
    public final String legacy;

    /**
     * Empty only when the legacy text is "" and there are no entries.
     */
    public boolean isEmpty() {
        return legacy.isEmpty() && localized.isEmpty();
    }

    /**
     * For example, legacy "A" with the entry en→"B" gives "A^loc=en^B". Entries are written in
     * list order.
     */
    @NotNull
    public String buildOriginalText() {
        StringBuilder sb = new StringBuilder(legacy);

        for(LocalizedTextEntry entry: localized ) {
            sb.append(LOC_TOKEN_START).append(entry.locale).append(LOC_TOKEN_END);
            sb.append(entry.text);
        }

        return sb.toString();
    }


    /**
     * Walks the locale's suffix list from the LocaleMap in order: an empty id selects legacy, and
     * the first id matching an entry's locale selects that entry's text. For example, with en-gb
     * mapped to ["en-GB", ""] and only an fr entry present, "en-GB" matches nothing and then ""
     * returns legacy.
     */
    @NotNull
    public String get(@NotNull LocaleMap localeMap, @NotNull String locale) {
        // With no locale configuration at all, the full wire form is returned rather than one
        // translation.
        if (localeMap.isEmpty()) {
            return buildOriginalText();
        }

        // Text with no entries always shows its legacy form, even for a locale that the LocaleMap
        // does not know.
        if (localized.isEmpty()) {
            return legacy;
        }

        // getLocales already falls back to the empty-key entry, so null means neither the locale
        // nor that fallback exists.
        List<String> locales = localeMap.getLocales(locale);
        if (locales == null) {
            return "";
        }

        // Entry locales are compared exactly and case-sensitively with these ids, unlike
        // LocaleMap's lower-cased keys.
        for (String localeId : locales) {
            if(localeId.isEmpty()) {
                return legacy;
            }
            if (containsLocale(localized, localeId)) {
                return getText(localized, localeId);
            }
        }

        return "";
    }

    /**
     * Decodes the legacy text and every entry text as UTF-8 URL encoding and returns a new
     * instance; URLDecoder throws IllegalArgumentException on malformed escapes.
     */
    @NotNull
    public LocalizedText urlDecode() throws IllegalArgumentException {
        try {
            String legacyDecoded= URLDecoder.decode(legacy, "UTF-8");
            List<LocalizedTextEntry> localizedDecoded= CollectionUtil.list(localized.size());
            for (LocalizedTextEntry entry : localized) {
                localizedDecoded.add(new LocalizedTextEntry(entry.locale, URLDecoder.decode(entry.text, "UTF-8")));
            }
            return new LocalizedText(legacyDecoded, localizedDecoded);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is required of every Java platform, so this branch is not expected to
            // run.
            throw new AssertionError(e);
        }
    }

    /**
     * JAXB fills this list directly under the element name "localized".
     */
    @XmlElement(name = "localized")
    private final List<LocalizedTextEntry> mutableLocalized = CollectionUtil.list();
    /**
     * Read-only view of mutableLocalized that callers use; it is transient for JAXB so the list is
     * not written twice.
     */
    @XmlTransient
    @NotNull
    public final List<LocalizedTextEntry> localized= Collections.unmodifiableList(mutableLocalized);

    /**
     * Requires the exact same class, and compares both the legacy text and the entries in order.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final LocalizedText that = (LocalizedText) o;
        return legacy.equals(that.legacy) && localized.equals(that.localized);
    }

    @Override
    public int hashCode() {
        int result = legacy.hashCode();
        result = 31 * result + localized.hashCode();
        return result;
    }

    /**
     * Prints "{}" when empty, the quoted legacy text alone when there are no entries, and
     * otherwise both the legacy text and the entries.
     */
    @Override
    @NotNull
    public String toString() {
        StringBuilder result = new StringBuilder();

        result.append('{');
        if (!isEmpty()) {
            if (localized.isEmpty()) {
                result.append(quote(legacy));
            } else {
                result.append("legacy=").append(quote(legacy)).append(", text=").append(localized);
            }
        }
        result.append('}');

        return result.toString();
    }

    //--------------------------------------------------------------------------
    //  Implementation
    //--------------------------------------------------------------------------

    private static final LocalizedText EMPTY_LOCALIZED_TEXT= new LocalizedText();

    /**
     * Linear scan; the Builder reuses it so the parser can reject duplicate locales.
     */
    private static boolean containsLocale(@NotNull List<LocalizedTextEntry> list, @NotNull String locale) {
        for (LocalizedTextEntry entry : list) {
            if (entry.locale.equals(locale)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first matching entry's text, or "" when none matches; get only calls it after
     * containsLocale has succeeded.
     */
    @NotNull
    private static String getText(@NotNull List<LocalizedTextEntry> list, @NotNull String locale) {
        for (LocalizedTextEntry entry : list) {
            if (entry.locale.equals(locale)) {
                return entry.text;
            }
        }
        return "";
    }

    //--------------------------------------------------------------------------
    //  Factory pattern
    //--------------------------------------------------------------------------

    // Named apart from LocalizedText's own JAXB type, which JAXB gives the values of a map.
    @XmlType(name = "LocalizedText")
    public static class Builder implements Factory<LocalizedText> {
        @NotNull
        private String legacy;

        @NotNull
        private List<LocalizedTextEntry> localized;

        public Builder() {
            legacy= "";
            localized= CollectionUtil.list();
        }

        /**
         * Starts from the source's legacy text and its entries, so getProduct without changes
         * gives an equal instance.
         */
        public Builder(@NotNull LocalizedText src) {
            legacy= src.legacy;
            localized= CollectionUtil.copy(src.localized);
        }

        public boolean containsLocale(@NotNull String locale) {
            return LocalizedText.containsLocale(localized, locale);
        }

        @NotNull
        public Builder setLegacy(@NotNull String legacyText) {
            legacy= legacyText;
            return this;
        }

        /**
         * Does not check for duplicates; a second entry for a locale is never returned by get,
         * because lookup stops at the first match.
         */
        @NotNull
        public Builder addLocalized(@NotNull String locale, @NotNull String value) {
            localized.add(new LocalizedTextEntry(locale, value));
            return this;
        }

        @Override
        @NotNull
        public LocalizedText getProduct() {
            return new LocalizedText(legacy, localized);
        }

        /**
         * The wire form: the text as buildOriginalText writes it and LocalizedTextParser reads it.
         */
        @NotNull
        public String getText() {
            return getProduct().buildOriginalText();
        }

        /**
         * Replaces both the legacy text and the entries with what LocalizedTextParser reads from
         * the text; on a ParsingException the builder keeps its previous state.
         */
        public void setText(@NotNull String text) throws ParsingException {
            final LocalizedText src = LocalizedTextParser.localizedTextParser().parse(text);
            legacy = src.legacy;
            localized = CollectionUtil.copy(src.localized);
        }
    }

    /**
     * Converts between LocalizedText and its Builder for JAXB via BuildableXmlAdapter.
     */
    public static class Adapter extends BuildableXmlAdapter<Builder, LocalizedText> {
        public Adapter() {
            super(Builder.class, LocalizedText.class);
        }
    }

    /**
     * Returns a new Builder seeded from this instance.
     */
    @Override
    @NotNull
    public Builder getBuilder() {
        return new Builder(this);
    }

    /**
     * The order of the stored fields is the binary format: first the legacy string, then the list
     * of entries.
     */
    private static final Serializer<LocalizedText> SERIALIZER= new Serializer<LocalizedText>() {

        private final Serializer<List<LocalizedTextEntry>> textSerializer= listSerializer(localizedTextEntrySerializer(), 1000*10000);

        @Override
        @NotNull
        public LocalizedText load(@NotNull DataInput in) throws IOException {
            return new LocalizedText(stringSerializer().load(in), textSerializer.load(in));
        }

        @Override
        public void store(@NotNull LocalizedText value, @NotNull DataOutput out) throws IOException {
            stringSerializer().store(value.legacy, out);
            textSerializer.store(value.localized, out);
        }

        // The length depends on the strings' contents, so no fixed size exists.
        @Override
        public int dataLength() throws UnsupportedOperationException {
            throw new UnsupportedOperationException("dataLength of LocalizedText cannot be predicted");
        }
    };
}
