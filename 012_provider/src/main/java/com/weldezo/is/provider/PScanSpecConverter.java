/*
 * Parses a parameter list holding one progressive scan setting into a PScanSpec, and writes a
 * PScanSpec back as its scan-type token. A shared converter, and a Parser built from a second
 * instance, are exposed through static accessors. The two tables below give the tokens that are
 * accepted and the token written for each enum value.
 */
package com.weldezo.is.provider;

import com.weldezo.is.sleng.JpegProgressiveScanEnum;
import com.weldezo.is.sleng.PScanSpec;
import com.weldezo.is.util.Converter;
import com.weldezo.is.util.collections.CollectionUtil;
import com.weldezo.is.util.text.ParameterException;
import com.weldezo.is.util.text.Parser;
import com.weldezo.is.util.text.ParserUtil;
import com.weldezo.is.util.text.ParsingException;
import com.weldezo.is.util.text.access.ListParamAccess;
import com.weldezo.is.util.text.converters.GenericEnumConverter;

import java.util.Map;

import org.apache.commons.beanutils.ConversionException;
import org.jetbrains.annotations.NotNull;

/**
 * Converts {@link String} into {@link PScanSpec} and {@link PScanSpec} into {@link String}.
 */
public class PScanSpecConverter extends Converter<String, PScanSpec> {
  /**
   * Returns the shared instance rather than building a new converter.
   */
  public static Converter<String, PScanSpec> pScanSpecConverter() {
    return INSTANCE;
  }

  public static Parser<PScanSpec> pScanParser() {
    return PARSER_INSTANCE;
  }

  @Override
  @NotNull
  public PScanSpec convert(@NotNull String value) throws ConversionException {
    // Reads the "progressive scan type" parameter, passing AUTO as its default; a
    // ParameterException is wrapped, together with the input text, in a ParsingException and then
    // in a ConversionException.
    final ListParamAccess list = new ListParamAccess(value);
    try {
      final JpegProgressiveScanEnum progressiveScanType = list.getCustom(
        "progressive scan type",
        DEFAULT_PROGRESSIVE_SCAN_TYPE,
        PROGRESSIVE_SCAN_TYPE_CONVERTER);
      return new PScanSpec(progressiveScanType);
    }
    catch (ParameterException e) {
      throw new ConversionException(
        new ParsingException(
          4,
          value,
          e));
    }
  }

  @Override
  @NotNull
  public String revert(@NotNull PScanSpec src) throws ConversionException {
    // revert only consults the token table, so every token it emits is one that convert accepts;
    // for example, PHOTOSHOP_4_SCANS gives "4", which converts back to PHOTOSHOP_4_SCANS.
    final String scanTypeString = PROGRESSIVE_SCAN_TYPE_STRINGS.get(src.progressiveScanType);

    assert scanTypeString != null : "Unsupported JPEG progressive scan type: " + src.progressiveScanType;
    return scanTypeString;
  }

  /**
   * These instances are built before the tables below are initialized; that works because the
   * constructor reads no table, and convert and revert read the tables only when called.
   */
  private static final Converter<String, PScanSpec> INSTANCE = new PScanSpecConverter();

  private static final Parser<PScanSpec> PARSER_INSTANCE = ParserUtil.parser(new PScanSpecConverter());

  private static final JpegProgressiveScanEnum DEFAULT_PROGRESSIVE_SCAN_TYPE = JpegProgressiveScanEnum.AUTO;

  /**
   * The accepted tokens are "auto" and the digits "3", "4" and "5".
   */
  private static final Converter<String, JpegProgressiveScanEnum>
    PROGRESSIVE_SCAN_TYPE_CONVERTER =
    GenericEnumConverter.genericEnumConverter(
      JpegProgressiveScanEnum.class,
      false,
      CollectionUtil.mapOf(CollectionUtil.mapEntry("auto", JpegProgressiveScanEnum.AUTO),
            CollectionUtil.mapEntry("3", JpegProgressiveScanEnum.PHOTOSHOP_3_SCANS),
            CollectionUtil.mapEntry("4", JpegProgressiveScanEnum.PHOTOSHOP_4_SCANS),
            CollectionUtil.mapEntry("5", JpegProgressiveScanEnum.PHOTOSHOP_5_SCANS)));

  private static final Map<JpegProgressiveScanEnum, String> PROGRESSIVE_SCAN_TYPE_STRINGS =
    CollectionUtil.mapOf(CollectionUtil.mapEntry(JpegProgressiveScanEnum.AUTO, "auto"),
          CollectionUtil.mapEntry(JpegProgressiveScanEnum.PHOTOSHOP_3_SCANS, "3"),
          CollectionUtil.mapEntry(JpegProgressiveScanEnum.PHOTOSHOP_4_SCANS, "4"),
          CollectionUtil.mapEntry(JpegProgressiveScanEnum.PHOTOSHOP_5_SCANS, "5"));

  private PScanSpecConverter() {
    super(String.class, PScanSpec.class);
  }
}
