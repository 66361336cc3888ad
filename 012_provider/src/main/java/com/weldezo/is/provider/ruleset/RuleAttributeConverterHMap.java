/*
 * Maps each rule attribute key to a converter between its text and its typed value. The map is
 * filled once in a static block, and convertAttribute and revert look converters up in it. The
 * unchecked casts hold because put accepts only a converter whose type matches the key's type
 * parameter. Three flag attributes share one boolean converter, while request types, default pixel
 * sizes and record-type sets get parsers of their own.
 */
package com.weldezo.is.provider.ruleset;

import com.weldezo.is.catalog.util.ObjectTypeEnum;
import com.weldezo.is.provider.RequestContextEnum;
import com.weldezo.is.provider.RuleSetRequestType;
import com.weldezo.is.util.Converter;
import com.weldezo.is.util.Size;
import com.weldezo.is.util.StringMerger;
import com.weldezo.is.util.text.Parser;
import com.weldezo.is.util.text.ParsingException;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.ConversionException;
import org.jetbrains.annotations.NotNull;

import static com.weldezo.is.util.collections.CollectionUtil.mapOf;
import static com.weldezo.is.util.collections.CollectionUtil.mapEntry;
import static com.weldezo.is.util.converters.IdentityConverter.identityConverter;
import static com.weldezo.is.util.converters.ParsingConverter.parsingConverter;
import static com.weldezo.is.util.text.ParserUtil.doubleParser;
import static com.weldezo.is.util.text.converters.EnumConverter.enumConverter;
import static com.weldezo.is.util.text.parsers.EnumParser.enumParser;
import static com.weldezo.is.util.text.parsers.ListParser.listParser;

/**
 * The text form of each rule attribute's value: every key has a converter of its own value type.
 */
public class RuleAttributeConverterHMap {

  /**
   * Written only by the static block and read afterwards; every key passed to the lookups must be
   * registered there.
   */
  private static final Map<RuleAttributeEnum<?>, Converter<String, ?>> CONVERTERS = new HashMap<RuleAttributeEnum<?>, Converter<String, ?>>();

  static {
    // Maps only the texts "true" and "false" to Booleans.
    Converter<String, Boolean> booleanConverter = parsingConverter(
      enumParser(Boolean.class, false, mapOf(mapEntry("true", Boolean.TRUE), mapEntry("false", Boolean.FALSE))), Boolean.class);
    put(RuleAttributeEnum.NAME, identityConverter(String.class));
    put(RuleAttributeEnum.ONMATCH, enumConverter(OnMatchEnum.class, false));
    put(RuleAttributeEnum.REPLACE, enumConverter(ReplaceEnum.class, false));
    put(RuleAttributeEnum.REQUESTTYPE, parsingConverter(new Parser<RuleSetRequestType>() {
      @NotNull
      @Override
      public RuleSetRequestType parse(@NotNull String value) throws ParsingException {
        // An empty list gives an empty set, because EnumSet.copyOf cannot take an empty list that
        // is not an EnumSet.
        List<RequestContextEnum> types = listParser(enumParser(RequestContextEnum.class, false)).parse(value);
        return new RuleSetRequestType(types.isEmpty() ? EnumSet.noneOf(RequestContextEnum.class) : EnumSet.copyOf(types));
      }
    }, RuleSetRequestType.class));
    put(RuleAttributeEnum.FORWARDTO, enumConverter(ForwardToEnum.class, false));
    put(RuleAttributeEnum.DIGIMARCID, identityConverter(String.class));
    put(RuleAttributeEnum.DIGIMARCINFO, identityConverter(String.class));
    put(RuleAttributeEnum.EXTRACTDIGIMARCID, booleanConverter);
    put(RuleAttributeEnum.EXTRACTDIGIMARCINFO, booleanConverter);
    put(RuleAttributeEnum.DEFAULTPIXAPPLYNESTED, booleanConverter);
    // "width,height", as Size prints itself
    put(RuleAttributeEnum.DEFAULTPIX, parsingConverter(new Parser<Size>() {
      @NotNull
      @Override
      public Size parse(@NotNull String value) throws ParsingException {
        // Exactly two numbers are needed; e.g. "640,480" gives a 640 by 480 Size, while one or
        // three values raise ParsingException with code 4.
        List<Double> values = listParser(doubleParser()).parse(value);
        if (values.size() != 2) {
          throw new ParsingException(4, value, null);
        }
        return Size.size(values.get(0), values.get(1));
      }
    }, Size.class));
    put(RuleAttributeEnum.ALLOWDIRECTACCESS, new ObjectTypeSetConverter());
  }

  /**
   * @throws ConversionException if the value is not a valid text of the key's type
   */
  @SuppressWarnings("unchecked")
  public static <T> T convertAttribute(@NotNull RuleAttributeEnum<T> key, @NotNull String value) throws ConversionException {
    // The cast holds because put ties each converter's type to its key; a ConversionException from
    // the converter passes straight through.
    return ((Converter<String, T>) CONVERTERS.get(key)).convert(value);
  }

  @SuppressWarnings("unchecked")
  @NotNull
  public static <T> String revert(@NotNull RuleAttributeEnum<T> key, @NotNull T value) throws ConversionException {
    return ((Converter<String, T>) CONVERTERS.get(key)).revert(value);
  }

  private static <T> void put(@NotNull RuleAttributeEnum<T> key, @NotNull Converter<String, T> converter) {
    // The shared type parameter of key and converter is what keeps the casts in convertAttribute
    // and revert sound.
    CONVERTERS.put(key, converter);
  }

  /**
   * A comma separated list of record types, e.g. "IS,STATIC".
   */
  private static class ObjectTypeSetConverter extends Converter<String, Set<ObjectTypeEnum>> {
    @SuppressWarnings("unchecked")
    ObjectTypeSetConverter() {
      // Set.class is cast through Class<?> because a class literal cannot carry the element type.
      super(String.class, (Class<Set<ObjectTypeEnum>>) (Class<?>) Set.class);
    }

    @NotNull
    @Override
    public Set<ObjectTypeEnum> convert(@NotNull String src) throws ConversionException {
      // The EnumSet removes duplicates and ignores input order, so revert lists types in enum
      // declaration order.
      Set<ObjectTypeEnum> result = EnumSet.noneOf(ObjectTypeEnum.class);
      try {
        result.addAll(listParser(enumParser(ObjectTypeEnum.class, false)).parse(src));
      } catch (ParsingException e) {
        // Parsing failures are rethrown as ConversionException, the exception type
        // convertAttribute declares.
        throw new ConversionException(e.getMessage(), e);
      }
      return result;
    }

    @NotNull
    @Override
    public String revert(@NotNull Set<ObjectTypeEnum> src) {
      // Joins the enum names with ",", the list form that convert reads back.
      StringMerger merger = new StringMerger(",");
      for (ObjectTypeEnum type : src) {
        merger.append(type.name());
      }
      return merger.toString();
    }
  }
}
