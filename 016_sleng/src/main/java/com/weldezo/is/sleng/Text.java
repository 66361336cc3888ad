/*
 * Immutable value describing a text layer: a renderer type, the text, a default font name and a
 * map from font IDs to font specs, which is wrapped unmodifiable at construction. Instances come
 * from the two createText factories, from resolve, which builds a narrowed font map out of a table
 * of defined fonts, or from the nested serializer. equals and hashCode use the same four fields,
 * and the serializer writes those fields in a fixed order that load reads back identically.
 */
package com.weldezo.is.sleng;

import com.weldezo.is.util.collections.CollectionUtil;
import com.weldezo.is.util.serializers.MapSerializer;
import com.weldezo.is.util.serializers.Serializer;
import com.weldezo.is.util.serializers.Serializers;
import com.weldezo.is.util.serializers.StringSerializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Text layer specifications.
 */
public class Text implements Serializable {

    @NotNull
    private final TextRendererEnum renderer;      // text render type
    @NotNull
    private final String text;                    // text to print
    @NotNull
    private final String defaultFont;             // default font if none specified
    @NotNull
    private final Map<FontId, FontSpec> fontMap;  // font symbols to spec

    @NotNull
    public static Serializer<Text> textSerializer() {
        return SERIALIZER_INSTANCE;
    }

    @NotNull
    public static Text createText(@NotNull TextRendererEnum renderer, @NotNull String text,
                                  @NotNull String defaultFont, @NotNull Map<FontId, FontSpec> fontMap) {
        // The caller's map goes through CollectionUtil.copy before the constructor wraps it.
        return new Text(renderer, text, defaultFont, CollectionUtil.copy(fontMap));
    }

    @NotNull
    public static Text createText(@NotNull TextRendererEnum renderer, @NotNull String text) {
        // No fonts and an empty default font name; resolve can supply both later.
        Map<FontId, FontSpec> fontMap = Collections.emptyMap();
        return new Text(renderer, text, "", fontMap);
    }

    @NotNull
    public TextRendererEnum getRenderer() {
        return renderer;
    }

    @NotNull
    public String getText() {
        return text;
    }

    @NotNull
    public String getDefaultFont() {
        return defaultFont;
    }

    /**
     * Returns Map of FontSymbols used within Text to their specifications.
     *
     * @return Map to font spec from symbol.  The map returned is unmodifiable.
     */
    @NotNull
    public Map<FontId, FontSpec> getFontMap() {
        return fontMap;
    }

    /**
     * Builds a font map from the defined fonts for the default font variants and the fonts used in this Text.
     *
     * @param defaultFont string ID to default font
     * @param definedFonts Map defining fonts (keyed by font ID)
     * @return a new Text based on this object but with the resolved font map
     */
    @NotNull
    public Text resolve(@NotNull String defaultFont, @NotNull Map<FontId, FontSpec> definedFonts) {
        // The four flag combinations of the given default font are looked up first, then each key
        // of this Text's map and its base ID. IDs missing from definedFonts are skipped and the
        // tree map collapses repeats; e.g. if definedFonts holds two of the default's variants and
        // none of the used fonts, the result has just those two entries.
        Map<FontId, FontSpec> result = CollectionUtil.treeMap();

        addFont(result, definedFonts, FontId.createFontId(defaultFont, false, false));
        addFont(result, definedFonts, FontId.createFontId(defaultFont, false, true));
        addFont(result, definedFonts, FontId.createFontId(defaultFont, true, false));
        addFont(result, definedFonts, FontId.createFontId(defaultFont, true, true));
        for (FontId id : fontMap.keySet()) {
            addFont(result, definedFonts, id);
            addFont(result, definedFonts, id.getBaseFontId());
        }
        // The new Text takes the defaultFont argument, not this object's field.
        return new Text(renderer, text, defaultFont, result);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        final Text text1 = (Text)obj;

        // Compares the same four fields that hashCode combines, so equal Texts hash alike.
        return defaultFont.equals(text1.defaultFont) &&
               fontMap.equals(text1.fontMap) &&
               renderer == text1.renderer &&
               text.equals(text1.text);
    }

    @Override
    public int hashCode() {
        int result = renderer.hashCode();
        result = 31 * result + text.hashCode();
        result = 31 * result + defaultFont.hashCode();
        result = 31 * result + fontMap.hashCode();
        return result;
    }

    @Override
    @NotNull
    public String toString() {
        return '\'' + text + "', " + renderer + ", " + fontMap;
    }

    private Text(@NotNull TextRendererEnum renderer, @NotNull String text,
                 @NotNull String defaultFont, @NotNull Map<FontId, FontSpec> fontMap) {
        this.renderer = renderer;
        this.text = text;
        this.defaultFont = defaultFont;
        // Wrapping blocks writes through getFontMap; the map passed in is not copied here.
        this.fontMap = Collections.unmodifiableMap(fontMap);
    }

    private static void addFont(@NotNull Map<FontId, FontSpec> result, @NotNull Map<FontId, FontSpec> definedFonts,
                                @NotNull FontId fontId) {
        // Only IDs present in definedFonts are added, and a null spec counts as absent.
        FontSpec value = definedFonts.get(fontId);
        if (value != null) {
            result.put(fontId, value);
        }
    }

    private static final Serializer<Text> SERIALIZER_INSTANCE = new TextSerializer();

    private static class TextSerializer implements Serializer<Text> {

        private static final Serializer<TextRendererEnum> TEXT_RENDERER_SERIALIZER =
            Serializers.enumSerializer(TextRendererEnum.class);
        private static final Serializer<Map<FontId, FontSpec>> MAP_SERIALIZER =
            MapSerializer.mapSerializer(FontId.fontIdSerializer(),
                                        FontSpec.fontSpecSerializer());

        @Override
        @NotNull
        public Text load(@NotNull DataInput in) throws IOException {
            // Reads fields in the order store writes them: renderer, text, default font, font map.
            return new Text(TEXT_RENDERER_SERIALIZER.load(in),
                            StringSerializer.stringSerializer().load(in),
                            StringSerializer.stringSerializer().load(in),
                            MAP_SERIALIZER.load(in));
        }

        @Override
        public void store(@NotNull Text value, @NotNull DataOutput out) throws IOException {
            TEXT_RENDERER_SERIALIZER.store(value.getRenderer(), out);
            StringSerializer.stringSerializer().store(value.getText(), out);
            StringSerializer.stringSerializer().store(value.getDefaultFont(), out);
            MAP_SERIALIZER.store(value.getFontMap(), out);
        }

        @Override
        public int dataLength() throws UnsupportedOperationException {
            // The strings and the map vary in length, so no fixed size can be given.
            throw new UnsupportedOperationException("Serialized Text length cannot be predicted");
        }
    }
}
