/*
 * Converts a query string into a ModifierList and back. convert runs the QueryParser and passes
 * each parsed modifier to handleKey, which routes it by type. Macros are stored under the macro
 * key and substitution pairs are set on the list. Search-replace entries go to the converter
 * registered for the TEXT_SUBSTITUTION key, and plain modifiers are resolved by name and converted
 * with their registered ModifierConverter. revert walks the list in order and writes the reverse
 * form, separated by '&'. Instances come only from Builder, whose addModifier calls fill the
 * per-key converter table before getProduct.
 */
package com.weldezo.is.provider;

import com.weldezo.is.util.ClassUtil;
import com.weldezo.is.util.ConversionUtil;
import com.weldezo.is.util.Converter;
import com.weldezo.is.util.Factory;
import com.weldezo.is.util.NullablePair;
import com.weldezo.is.util.collections.CollectionUtil;
import com.weldezo.is.util.converters.NullableConverter;
import com.weldezo.is.util.text.ModifierParsingException;
import com.weldezo.is.util.text.ParsingException;
import com.weldezo.is.util.text.coders.SelectiveURLCoder;
import com.weldezo.is.util.text.parsers.URLDecodeParser;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

import org.apache.commons.beanutils.ConversionException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * {@link Converter} implementation that converts from {@link String} to {@link ModifierList}.
 */
public class ModifierListConverter<K extends Enum<K>> extends Converter<String, ModifierList<K>> {
  /**
   * handleSearchReplaceModifier looks this name up through keyConverter to find the key that
   * search-replace modifiers are stored under; if the key type has no such name, those modifiers
   * are silently dropped, even in pedantic mode.
   */
  private static final String TEXT_SUBSTITUTION_MODIFIER = "TEXT_SUBSTITUTION";
  /**
   * Encodes the characters listed here, which include the '&' and '$' that revert uses as
   * separators, so an encoded value cannot be read as structure when the string is parsed again.
   */
  private static final SelectiveURLCoder SELECTIVE_URL_CODER = SelectiveURLCoder.selectiveUrlCoder(",/;{}\\$&");

  private static final Logger LOGGER = Logger.getLogger(ModifierListConverter.class.getName());

  /**
   * Modifier key under which macros are stored.
   */
  @NotNull
  private final K macroKey;

  /**
   * Converts from string to modifier key and vice versa.
   */
  @NotNull
  private final NullableConverter<String, K> keyConverter;

  /**
   * Parses queries.
   */
  @NotNull
  private final QueryParser queryParser;

  /**
   * Pedantic converter fails on unknown modifier names instead of ignoring them.
   */
  private final boolean pedantic;

  /**
   * Per-key conversion settings; any key that keyConverter returns for a plain modifier, and any
   * non-macro key stored in a list, is expected to have an entry here, or the asserts in
   * handleModifier and revert fail.
   */
  @NotNull
  private final EnumMap<K, ModifierConverter> modifierConverters;

  /**
   * Returns the value converter registered for the key, or null when addModifier was never called
   * for it.
   */
  @Nullable
  public Converter<String, ?> getModifierConverter(@NotNull K key) {
    final ModifierConverter modifierConverter = modifierConverters.get(key);
    return modifierConverter != null ? modifierConverter.converter : null;
  }

  @NotNull
  public K getMacroKey() {
    return macroKey;
  }

  /**
   * A parser error is rethrown before any modifier is handled. A ModifierParsingException raised
   * while handling modifiers gets the full source query attached before it is wrapped, so the
   * error names both the failing modifier and the whole query.
   */
  @Override
  @NotNull
  public ModifierList<K> convert(@NotNull String src) throws ConversionException {
    final Query query = queryParser.parse(src);
    if (query.getParsingException().isDefined()) {
      throw new ConversionException(query.getParsingException().get());
    }

    ModifierList<K> result = new ModifierList<K>(this);
    try {
      for (QueryModifier modifier : query.getModifiers()) {
        handleKey(result, modifier);
      }
    }
    catch (ModifierParsingException e) {
      e.setQuery(src);
      throw new ConversionException(e);
    }
    return result;
  }

  /**
   * Entries with a null value are skipped entirely. Macros become $value$, and other modifiers
   * become name=value, where the value is re-encoded only for EARLY_DECODING keys, mirroring the
   * decoding in handleModifier. Every entry, and every substitution pair after them, is followed
   * by '&'.
   */
  @Override
  @NotNull
  public String revert(@NotNull ModifierList<K> src) throws ConversionException {
    StringBuilder result = new StringBuilder();
    for (NullablePair<K, ?> entry : src.getModifiers()) {
      final K key = entry.getKey();
      final Object value = entry.getValue();
      if (value == null) {
        continue;
      }

      if (key == macroKey) {
        result.append('$');
        result.append(SELECTIVE_URL_CODER.encode(value.toString()));
        result.append('$');
      }
      else {
        final ModifierConverter modifierConverter = modifierConverters.get(key);
        assert modifierConverter != null : key;
        result.append(keyConverter.revert(key));
        result.append('=');
        // A SubstPattern already holds the raw, undecoded text, so it bypasses both the value
        // converter and the coder.
        if (value instanceof SubstPattern) {
          result.append(value.toString());
        }
        else {
          final String strValue = modifierConverter.converter.revert(value);
          if (modifierConverter.valueDecoding == ModifierValueDecodingEnum.EARLY_DECODING) {
            result.append(SELECTIVE_URL_CODER.encode(strValue));
          }
          else {
            result.append(strValue);
          }
        }
      }
      result.append('&');
    }

    Map<String, String> substPairs = src.getSubstPairs();
    // The TreeSet sorts the pair names, so the same pairs always produce the same output whatever
    // order the map keeps.
    Set<String> sortedKeys = new TreeSet<String>(substPairs.keySet());
    for (String sortedKey : sortedKeys) {
      result.append('$');
      // Names are lower-cased on output, e.g. a pair named "Width" is written as "$width=...".
      result.append(sortedKey.toLowerCase());
      result.append('=');
      result.append(substPairs.get(sortedKey));
      result.append('&');
    }

    // Removes the trailing '&', e.g. "a=1&$x=2&" becomes "a=1&$x=2"; an empty list writes nothing,
    // so the result is "".
    if (result.length() > 0) {
      result.setLength(result.length() - 1);
    }
    return result.toString();
  }

  /**
   * Collects the per-key converter settings; getProduct hands them, together with the fixed
   * settings, to the private constructor.
   */
  public static class Builder<K extends Enum<K>> implements Factory<ModifierListConverter<K>> {
    @NotNull
    private final K macroKey;
    @NotNull
    private final NullableConverter<String, K> keyConverter;
    @NotNull
    private final QueryParser queryParser;
    private final boolean pedantic;
    @NotNull
    private final EnumMap<K, ModifierConverter> modifierConverters;

    public static <K extends Enum<K>> Builder<K> modifierListConverterBuilder(
      @NotNull K macroKey,
      @NotNull NullableConverter<String, K> keyConverter,
      @NotNull QueryParser queryParser,
      boolean pedantic) {
      return new Builder<K>(macroKey, keyConverter, queryParser, pedantic);
    }

    public Builder(
      @NotNull K macroKey,
      @NotNull NullableConverter<String, K> keyConverter,
      @NotNull QueryParser queryParser,
      boolean pedantic) {
      this.macroKey = macroKey;
      this.keyConverter = keyConverter;
      this.queryParser = queryParser;
      this.pedantic = pedantic;
      // The map is keyed by the enum class of macroKey, so any constant of that enum can be
      // registered.
      this.modifierConverters = CollectionUtil.enumMap(macroKey.getDeclaringClass());
    }

    /**
     * Registering the same modifier again replaces its earlier settings; returns this so calls can
     * be chained.
     */
    public Builder<K> addModifier(
      @NotNull K modifier,
      @NotNull Converter<String, ?> converter,
      @NotNull ModifierValueDecodingEnum valueDecoding,
      boolean allowSubstitution) {
      this.modifierConverters.put(modifier, new ModifierConverter(converter, valueDecoding, allowSubstitution));
      return this;
    }

    /**
     * Same as the four-argument form with allowSubstitution set to true.
     */
    public Builder<K> addModifier(
      @NotNull K modifier,
      @NotNull Converter<String, ?> converter,
      @NotNull ModifierValueDecodingEnum valueDecoding) {
      this.modifierConverters.put(modifier, new ModifierConverter(converter, valueDecoding, true));
      return this;
    }

    /**
     * Defaults to EARLY_DECODING with substitution allowed.
     */
    public Builder<K> addModifier(
      @NotNull K modifier,
      @NotNull Converter<String, ?> converter) {
      this.modifierConverters.put(modifier, new ModifierConverter(converter, ModifierValueDecodingEnum.EARLY_DECODING,
                                                                  true));
      return this;
    }

    @Override
    @NotNull
    public ModifierListConverter<K> getProduct() {
      return new ModifierListConverter<K>(macroKey, keyConverter, queryParser, pedantic, modifierConverters);
    }
  }

  /**
   * Settings for one modifier key: the value converter, whether its value is URL-decoded before
   * conversion, and whether values containing $-patterns are kept as SubstPattern.
   */
  private static class ModifierConverter {
    @NotNull
    public final Converter<String, Object> converter;
    @NotNull
    public final ModifierValueDecodingEnum valueDecoding;
    public final boolean allowSubstitution;

    private ModifierConverter(
      @NotNull Converter<String, ?> converter,
      @NotNull ModifierValueDecodingEnum valueDecoding,
      boolean allowSubstitution) {
      // Cast to an Object target so revert can pass values read from the list, which are plain
      // Objects.
      this.converter = ConversionUtil.unsafeCast(converter);
      this.valueDecoding = valueDecoding;
      this.allowSubstitution = allowSubstitution;
    }
  }

  private ModifierListConverter(
    @NotNull K macroKey,
    @NotNull NullableConverter<String, K> keyConverter,
    @NotNull QueryParser queryParser,
    boolean pedantic,
    @NotNull EnumMap<K, ModifierConverter> modifierConverters) {
    // The generic cast gives a Class typed as ModifierList<K> for the target type.
    super(String.class, ClassUtil.<ModifierList<K>>genericCast(ModifierList.class, null));
    this.macroKey = macroKey;
    this.keyConverter = keyConverter;
    this.queryParser = queryParser;
    this.pedantic = pedantic;
    this.modifierConverters = CollectionUtil.enumMap(modifierConverters);
  }

  /**
   * Routes the parsed modifier by its type; a type outside the four handled cases raises
   * AssertionError.
   */
  private void handleKey(@NotNull ModifierList<K> list, @NotNull QueryModifier modifier)
    throws ModifierParsingException {
    switch (modifier.getType()) {
      case MACRO:
        list.append(macroKey, modifier.getKey());
        break;
      case SUBST:
        list.setSubstPair(modifier.getKey(), modifier.getValue());
        break;
      case SEARCH_REPLACE:
        handleSearchReplaceModifier(list, modifier);
        break;
      case MODIFIER:
        handleModifier(list, modifier);
        break;
      default:
        throw new AssertionError(modifier.getType());
    }
  }

  private void handleSearchReplaceModifier(@NotNull ModifierList<K> list, @NotNull QueryModifier mod)
    throws ModifierParsingException {

    final K key = keyConverter.convert(TEXT_SUBSTITUTION_MODIFIER);
    if (key != null) {
      final ModifierConverter entry = modifierConverters.get(key);
      assert entry != null;

      // The search-replace text is read from the modifier's key, not its value, and goes straight
      // to the converter without URL decoding.
      final String value = mod.getKey();
      list.append(key, entry.converter.convert(value));
    }
  }

  /**
   * Resolves the name to a key. An unknown name is ignored unless pedantic is set, in which case a
   * ParsingException is thrown. That exception, like any conversion failure, is rewrapped with the
   * modifier's raw name and value.
   */
  private void handleModifier(@NotNull ModifierList<K> list, @NotNull QueryModifier mod)
    throws ModifierParsingException {
    try {
      final K key = keyConverter.convert(mod.getKey());
      if (key != null) {
        final ModifierConverter entry = modifierConverters.get(key);
        assert entry != null;

        String value;
        // EARLY_DECODING values are URL-decoded before conversion; other modes pass the raw text
        // to the converter.
        if (entry.valueDecoding == ModifierValueDecodingEnum.EARLY_DECODING) {
          value = URLDecodeParser.urlDecodeParser().parse(mod.getValue());
        }
        else {
          value = mod.getValue();
        }
        // The $-pattern test uses the decoded value, but SubstPattern receives the raw value
        // together with the decoding mode and the pedantic flag.
        if (entry.allowSubstitution && hasSubstPattern(value)) {
          list.append(key, new SubstPattern(mod.getValue(), pedantic, entry.valueDecoding));
        }
        else {
          list.append(key, entry.converter.convert(value));
        }
      }
      else if (pedantic) {
        throw new ParsingException(
          3,
          "Invalid modifier",
          null);
      }
    }
    catch (ParsingException e) {
      throw new ModifierParsingException(mod.getKey(), mod.getValue(), e);
    }
    catch (ConversionException e) {
      throw new ModifierParsingException(mod.getKey(), mod.getValue(), e);
    }
  }

  /**
   * True when at least two '$' occur. For "a$b$c", indexOf gives 1 and lastIndexOf gives 3, so the
   * result is true. For "a$b" both give 1, and with no '$' both give -1, so both are false.
   */
  private static boolean hasSubstPattern(@NotNull String value) {
    return value.indexOf('$') != value.lastIndexOf('$');
  }
}
