/*
 * Parses the req= parameter by splitting it on commas. The first token is looked up in a name
 * table built once from the enum plus three short aliases, and each later token is classified as a
 * format, an encoding or a version; revert writes the same shape back. Failures surface as
 * ConversionException wrapping a ParsingException, and the static parser adapts this converter to
 * the Parser interface.
 */
package com.weldezo.is.provider;

import com.weldezo.is.util.Converter;
import com.weldezo.is.util.TextEncodingTypeEnum;
import com.weldezo.is.util.text.Parser;
import com.weldezo.is.util.text.ParserUtil;
import com.weldezo.is.util.text.ParsingException;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.beanutils.ConversionException;
import org.jetbrains.annotations.NotNull;

/**
 * req= text to {@link RequestTypeSpec} and back: "type[,format][,encoding][,version]", the type as
 * its name without underscores in any case ("serverprops", "loadcache"; "set" is MEDIA_SET, "props"
 * RESPONSE_PROPS, "static" STATIC_CONTENT), the format a {@link TextResponseTypeEnum} name, the
 * encoding a charset name ("utf-8"), the version a number.
 */
public class RequestTypeSpecConverter extends Converter<String, RequestTypeSpec> {

  private static final Map<String, RequestTypeEnum> TYPES = new HashMap<String, RequestTypeEnum>();

  static {
    for (RequestTypeEnum type : RequestTypeEnum.values()) {
      TYPES.put(typeName(type), type);
    }
    // Aliases are put after the loop, so they would replace an enum-derived name equal to them; no
    // current type name is "set", "props" or "static".
    TYPES.put("set", RequestTypeEnum.MEDIA_SET);
    TYPES.put("props", RequestTypeEnum.RESPONSE_PROPS);
    TYPES.put("static", RequestTypeEnum.STATIC_CONTENT);
  }

  private static final RequestTypeSpecConverter INSTANCE = new RequestTypeSpecConverter();
  private static final Parser<RequestTypeSpec> PARSER = ParserUtil.parser(INSTANCE);

  @NotNull
  public static Converter<String, RequestTypeSpec> requestTypeSpecConverter() {
    return INSTANCE;
  }

  @NotNull
  public static Parser<RequestTypeSpec> requestTypeSpecParser() {
    return PARSER;
  }

  @Override
  @NotNull
  public RequestTypeSpec convert(@NotNull String value) throws ConversionException {
    // Spaces around commas are dropped, so " Userdata , JSON " gives the tokens Userdata and JSON;
    // an empty value yields one empty token, which matches no type.
    final String[] tokens = value.trim().split("\\s*,\\s*");
    final RequestTypeEnum type = TYPES.get(tokens[0].toLowerCase());
    if (type == null) {
      throw new ConversionException(new ParsingException(4, "Unknown request type: " + value, null));
    }
    final RequestTypeSpec.Builder builder = new RequestTypeSpec.Builder().type(type);
    // Later tokens may come in any order, and a repeated kind overwrites the earlier one, e.g.
    // "img,2,3" ends with version 3.
    for (int i = 1; i < tokens.length; i++) {
      if (!parseOption(builder, tokens[i])) {
        throw new ConversionException(new ParsingException(4, "Invalid request type: " + value, null));
      }
    }
    return builder.getProduct();
  }

  @Override
  @NotNull
  public String revert(@NotNull RequestTypeSpec src) throws ConversionException {
    final StringBuilder result = new StringBuilder(typeName(src.type));
    if (src.format != null) {
      result.append(',').append(src.format.name().toLowerCase());
    }
    if (src.encoding != null) {
      result.append(',').append(src.encoding);
    }
    // A version of 0 cannot be told apart from no version, so it is never written.
    if (src.version != 0) {
      result.append(',').append(src.version);
    }
    return result.toString();
  }

  private static boolean parseOption(@NotNull RequestTypeSpec.Builder builder, @NotNull String token) {
    // Format names are tried before encodings, and a number only after both; at most nine digits
    // keeps the version within int range.
    for (TextResponseTypeEnum format : TextResponseTypeEnum.values()) {
      if (format.name().equalsIgnoreCase(token)) {
        builder.format(format);
        return true;
      }
    }
    for (TextEncodingTypeEnum encoding : TextEncodingTypeEnum.values()) {
      if (encoding.toString().equalsIgnoreCase(token)) {
        builder.encoding(encoding);
        return true;
      }
    }
    if (token.matches("\\d{1,9}")) {
      builder.version(Integer.parseInt(token));
      return true;
    }
    return false;
  }

  @NotNull
  private static String typeName(@NotNull RequestTypeEnum type) {
    // E.g. IMAGE_PROPS becomes imageprops, the same form the TYPES table is keyed by.
    return type.name().replace("_", "").toLowerCase();
  }

  private RequestTypeSpecConverter() {
    super(String.class, RequestTypeSpec.class);
  }
}
