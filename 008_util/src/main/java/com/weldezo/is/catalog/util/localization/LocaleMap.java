/*
 * Holds an immutable map from lower-cased locale keys to ordered suffix lists and turns an id into
 * its candidate localized ids. Instances are built either from a plain map or from the mutable
 * Builder. getBuilder turns an instance back into a Builder whose map holds arrays, the form the
 * JAXB Adapter converts through. Every lookup goes through getLocales, which lower-cases the
 * locale and falls back to the entry under the empty-string key when no exact key exists, so both
 * id-translating methods share that fallback.
 */
package com.weldezo.is.catalog.util.localization;

import com.weldezo.is.util.Buildable;
import com.weldezo.is.util.Factory;
import com.weldezo.is.util.collections.CollectionUtil;
import com.weldezo.is.util.collections.ImmutableHashMap;
import com.weldezo.is.util.xml.BuildableXmlAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides information on localization.
 * <p/>
 * Think of LocaleMap as a dictionary. For a given locale it provides the list of suffices to use for it.
 * ex: en: ["_EN", ""]
 */
@XmlJavaTypeAdapter(type = LocaleMap.Builder.class, value = LocaleMap.Adapter.class)
public class LocaleMap implements Serializable, Buildable<LocaleMap,LocaleMap.Builder> {

    /**
     * Keys are always lower-cased by the constructors, which is why lookups must lower-case the
     * locale before querying.
     */
    @NotNull
    private final Map<String, List<String>> localeMap;
    /**
     * Shared instance with no keys; getLocales on it always returns null, so translating methods
     * return null for any locale.
     */
    public static final LocaleMap EMPTY_LOCALE_MAP = new LocaleMap();

    //--------------------------------------------------------------------------
    //  Construction
    //--------------------------------------------------------------------------

    public static Builder localeMapBuilder() {
        return new Builder();
    }

    /**
     * Lower-cases each key, so two input keys that differ only in case end up as one entry, and
     * the one put last wins.
     */
    public LocaleMap(@NotNull Map<String, ? extends List<String>> localeMap) {
        ImmutableHashMap.Builder<String, List<String>> builder= ImmutableHashMap.immutableHashMapBuilder(localeMap.size());

        for (Map.Entry<String, ? extends List<String>> entry : localeMap.entrySet()) {
            String key= entry.getKey().toLowerCase();
            List<String> value= CollectionUtil.immutable(entry.getValue());
            builder.put(key, value);
        }

        this.localeMap= builder.getProduct();
    }

    /**
     * Works like the map constructor but turns each array from the Builder into a list; the keys
     * are lower-cased again even though Builder.add already lower-cases them.
     */
    public LocaleMap(@NotNull Builder src) {
        ImmutableHashMap.Builder<String, List<String>> builder= ImmutableHashMap.immutableHashMapBuilder(src.localeMap.size());

        for (Map.Entry<String, String[]> entry : src.localeMap.entrySet()) {
            String key= entry.getKey().toLowerCase();
            List<String> value= CollectionUtil.immutableListOf(entry.getValue());
            builder.put(key, value);
        }

        this.localeMap= builder.getProduct();
    }

    /**
     * Used only for EMPTY_LOCALE_MAP.
     */
    private LocaleMap() {
        this.localeMap= ImmutableHashMap.immutableHashMap();
    }


    //--------------------------------------------------------------------------
    //  Queries
    //--------------------------------------------------------------------------

    public boolean isEmpty() {
        return localeMap.isEmpty();
    }

    public int size() {
        return localeMap.size();
    }

    /**
     * Returns the suffix list for the locale, else the list stored under the empty-string key,
     * else null, so callers must handle null when neither key exists.
     */
    @Nullable
    public List<String> getLocales(@NotNull String locale) {
        // Both the check and the get lower-case the locale, because the keys are stored
        // lower-cased and a mixed-case query would otherwise miss.
        if (localeMap.containsKey(locale.toLowerCase())) {
            return localeMap.get(locale.toLowerCase());
        }
        // try global locale as fallback
        if (localeMap.containsKey("")) {
            return localeMap.get("");
        }

        return null;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LocaleMap)) {
            return false;
        }
        LocaleMap localeMap1 = (LocaleMap) obj;
        if (!localeMap.equals(localeMap1.localeMap)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return localeMap.hashCode();
    }

    /**
     * Appends each suffix to imageId in list order. For example, with en mapped to ["_EN", ""],
     * getTranslatedIds("EN", "logo") gives ["logo_EN", "logo"].
     */
    @Nullable
    public List<String> getTranslatedIds(@NotNull String locale, String imageId) {
        List<String> localeSuffices= getLocales(locale.toLowerCase());
        if( localeSuffices == null ) {
            return null;
        }
        
        List<String> translatedIds = new ArrayList<String>();
        if (!isEmpty()) {
            for (String suffix : localeSuffices) {
                translatedIds.add(imageId+suffix);
            }
        }
        return translatedIds;
    }

    /**
     * Like getTranslatedIds, but each non-empty suffix replaces the first occurrence of
     * globalLocale inside imageId instead of being appended.
     */
    @Nullable
    public List<String> getTranslatedIdsWithGlobalLocale(@NotNull String locale, String imageId, @NotNull String globalLocale) {
        List<String> localeSuffices= getLocales(locale.toLowerCase());
        if( localeSuffices == null ) {
            return null;
        }

        List<String> translatedIds = new ArrayList<String>();
        if (!isEmpty()) {
            for (String suffix : localeSuffices) {
                // An empty suffix means the id stays unchanged; it is not passed to
                // replaceGlobalLocale.
                if (suffix.isEmpty()) {
                    translatedIds.add(imageId);
                } else {
                    translatedIds.add(replaceGlobalLocale(imageId,globalLocale, suffix));
                }

            }
        }
        return translatedIds;
    }

    /**
     * Replaces the first occurrence of globalLocale with locSuffix, or appends locSuffix when
     * there is none. For example, ("logo_EN", "_EN", "_JA") finds index 4 and yields "logo" +
     * "_JA" + "" = "logo_JA", while ("logo", "_EN", "_JA") yields "logo_JA" by appending.
     */
    private String replaceGlobalLocale(@NotNull String original,@NotNull String globalLocale,@NotNull String locSuffix) {
        int indexGlobal = original.indexOf(globalLocale);
        if(indexGlobal == -1) {
            return original + locSuffix;
        } else {
            return original.substring(0,indexGlobal) + locSuffix +  original.substring(indexGlobal+globalLocale.length());
        }
    }


    /**
     * Returns the internal map itself, which was produced by ImmutableHashMap's builder.
     */
    @NotNull
    public Map<String, List<String>> getLocaleMap() {
        return localeMap;
    }

    /**
     * Writes each key followed by its suffixes, comma-separated, and separates entries with '|'.
     * For example, en mapped to ["_EN", ""] becomes "en,_EN,", where the trailing comma comes from
     * the empty suffix. Entries follow the map's iteration order.
     */
    @Override
    @NotNull
    public String toString() {
        StringBuilder builder= new StringBuilder();
        Object[] keys= localeMap.keySet().toArray();
        for (int i= 0; i < keys.length; i++) {
            String key = (String) keys[i];
            builder.append(key).append(',');
            List<String> suffixList= localeMap.get(key);
            for (int j = 0; j < suffixList.size(); j++) {
                String suffix = suffixList.get(j);
                builder.append(suffix);
                if( j < suffixList.size()-1 ) {
                    builder.append(',');
                }

            }
            if( i < keys.length-1 ) {
                builder.append('|');
            }

        }
        return builder.toString();
    }

    //--------------------------------------------------------------------------
    //  Factory pattern
    //--------------------------------------------------------------------------

    @Override
    @NotNull
    public Builder getBuilder() {
        // Copies each list into a fresh array, so editing the returned Builder's arrays leaves
        // this instance untouched.
        Builder builder= new Builder();
        Map<String, String[]> map= CollectionUtil.map(localeMap.size());
        for (Map.Entry<String, List<String>> entry : localeMap.entrySet()) {
            String key= entry.getKey();
            List<String> value= entry.getValue();
            map.put(key, value.toArray(new String[value.size()]));
        }
        builder.localeMap = map;
        return builder;
    }

    /**
     * Mutable, JAXB-bound form of LocaleMap; its public map is what the Adapter marshals, and
     * getProduct freezes it into a LocaleMap.
     */
    @XmlType(name = "localeMap")
    public static class Builder implements Factory<LocaleMap> {

        @NotNull
        public Map<String, String[]> localeMap= CollectionUtil.hashMap();

        /**
         * Lower-cases the locale; adding the same locale again in any case replaces the earlier
         * mappings.
         */
        @NotNull
        public Builder add(@NotNull String locale, @NotNull String... mappings) {
            localeMap.put(locale.toLowerCase(), mappings);
            return this;
        }

        @NotNull
        public Builder add(@NotNull String locale, @NotNull List<String> mappings) {
            String[] value= mappings.toArray(new String[mappings.size()]);
            localeMap.put(locale.toLowerCase(), value);
            return this;
        }

        /**
         * Lower-cases the query so it matches the keys as add stored them.
         */
        public boolean containsKey(String key) {
            return localeMap.containsKey(key.toLowerCase());
        }

        @Override
        @NotNull
        public LocaleMap getProduct() {
            return new LocaleMap(this);
        }
    }

    /**
     * Lets JAXB marshal a LocaleMap through its Builder via BuildableXmlAdapter.
     */
    public static class Adapter extends BuildableXmlAdapter<Builder, LocaleMap> {
        @SuppressWarnings({"UnusedDeclaration"}) // used by JAXB
        public Adapter() {
            super(Builder.class, LocaleMap.class);
        }
    }
}
