/*
 * Converts a delimited string to an array and back. It splits on the separator and passes each
 * piece to an element converter, or reverts each element and joins the results with the same
 * separator. The ArrayBuilder allocates the array, reads and writes elements and gives the target
 * array type, so one class serves both object arrays and primitive int arrays. The static
 * factories pair an element converter with the matching builder.
 */
package com.weldezo.is.util.converters;

import com.weldezo.is.util.Converter;
import com.weldezo.is.util.StringUtil;
import com.weldezo.is.util.arrays.ArrayBuilder;
import com.weldezo.is.util.arrays.IntArrayBuilder;
import com.weldezo.is.util.arrays.ObjectArrayBuilder;
import com.weldezo.is.util.text.ParserUtil;

import org.apache.commons.beanutils.ConversionException;
import org.jetbrains.annotations.NotNull;

import java.util.regex.Pattern;

public class StringToArrayConverter<T, A> extends Converter<String, A> {
  @NotNull
  private final ArrayBuilder<A, T> arrayBuilder;

  private final String elementSeparator;

  private final Converter<String, T> elementConverter;

  /**
   * Shared identity element converter for arrays of plain strings, so the one-argument factory
   * needs no converter of its own.
   */
  private static final Converter<String, String> STRING_TO_STRING_CONVERTER =
      IdentityConverter.identityConverter(String.class);

  @NotNull
  public static Converter<String, String[]> stringToArrayConverter(String elementSeparator) {
    return stringToArrayConverter(STRING_TO_STRING_CONVERTER, elementSeparator);
  }

  @NotNull
  public static <T> Converter<String, T[]> stringToArrayConverter(@NotNull Converter<String, T> elementConverter,
                                                                  @NotNull String elementSeparator) {
    // The builder is made from elementConverter.toClass(), which fixes the element type of the
    // arrays that convert allocates.
    ArrayBuilder<T[], T> builder = ObjectArrayBuilder.objectArrayBuilder(elementConverter.toClass());
    return new StringToArrayConverter<T, T[]>(elementConverter, elementSeparator, builder);
  }

  @NotNull
  public static Converter<String, int[]> stringToIntArrayConverter(@NotNull String elementSeparator) {
    // Default element conversion parses each piece with the int parser, so "1;2;3" with separator
    // ";" becomes {1, 2, 3}.
    Converter<String, Integer> converter = ParsingConverter.parsingConverter(ParserUtil.intParser(), Integer.class);
    return stringToIntArrayConverter(converter, elementSeparator);
  }

  @NotNull
  public static Converter<String, int[]> stringToIntArrayConverter(@NotNull Converter<String, Integer> converter,
                                                                   @NotNull String elementSeparator) {
    // The int builder takes the converter's Integer results and stores them into an int[] result.
    ArrayBuilder<int[], Integer> builder = IntArrayBuilder.intArrayBuilder();
    return new StringToArrayConverter<Integer, int[]>(converter, elementSeparator, builder);
  }

  @Override
  @NotNull
  public String revert(@NotNull A src) throws ConversionException {
    // An empty array returns early because the trailing-separator trim below would otherwise
    // compute a negative end index.
    if (arrayBuilder.size(src) == 0)
      return StringUtil.emptyString();
    StringBuilder buffer = new StringBuilder();
    for (T element : arrayBuilder.elements(src)) {
      String str = elementConverter.revert(element);

      // An element text that contains the separator would split into extra elements on convert, so
      // a round trip needs separator-free element strings.
      assert !str.contains(elementSeparator) : elementSeparator;

      buffer.append(str);
      buffer.append(elementSeparator);
    }
    // Each element is followed by a separator, so the last one is cut off: for {"a", "b"} and ","
    // the buffer holds "a,b," and the result is "a,b".
    return buffer.substring(0, buffer.length() - elementSeparator.length());
  }


  @Override
  @NotNull
  public A convert(@NotNull String src) throws ConversionException {
    // The separator is quoted, so separators such as "|" or "." are matched literally.
    // Trailing empty strings are dropped, and "" yields one empty element rather than an empty
    // array.
    String[] elements = src.split(Pattern.quote(elementSeparator));
    A result = arrayBuilder.allocate(elements.length);
    for (int i = 0; i < elements.length; i++) {
      T value = elementConverter.convert(elements[i]);
      arrayBuilder.set(result, i, value);
    }
    return result;
  }

  private StringToArrayConverter(@NotNull Converter<String, T> elementConverter,
                                 @NotNull String elementSeparator,
                                 @NotNull ArrayBuilder<A, T> arrayBuilder) {
    // The converter's target type comes from the builder, so it matches the arrays that allocate
    // produces.
    super(String.class, arrayBuilder.arrayType);
    this.elementConverter = elementConverter;
    this.elementSeparator = elementSeparator;
    this.arrayBuilder = arrayBuilder;
  }
}
