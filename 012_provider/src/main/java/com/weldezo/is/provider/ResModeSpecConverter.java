/*
 * Parses a parameter list holding one resampling setting into a ResModeSpec, and writes a
 * ResModeSpec back as a mode name. A shared converter, and a Parser built from a second instance,
 * are exposed through static accessors. convert reads tokens through the alias table, and revert
 * writes through the name table, so several inputs can collapse to one output.
 */
package com.weldezo.is.provider;

import com.weldezo.is.sleng.ResModeSpec;
import com.weldezo.is.sleng.ResamplingModeEnum;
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
 * Converts {@link String} into {@link ResModeSpec} and {@link ResModeSpec} into {@link String}.
 */
public class ResModeSpecConverter extends Converter<String, ResModeSpec> {
  /**
   * Returns the shared instance rather than building a new converter.
   */
  public static Converter<String, ResModeSpec> resModeSpecConverter() {
    return INSTANCE;
  }

  public static Parser<ResModeSpec> resModeParser() {
    return PARSER_INSTANCE;
  }

  @Override
  @NotNull
  public ResModeSpec convert(@NotNull String value) throws ConversionException {
    // Reads the "resampling mode" parameter, passing TRILINEAR as its default; a
    // ParameterException is wrapped, together with the input text, in a ParsingException and then
    // in a ConversionException.
    final ListParamAccess list = new ListParamAccess(value);
    try {
      final ResamplingModeEnum resamplingMode = list.getCustom(
        "resampling mode",
        DEFAULT_RESAMPLING_MODE,
        RESAMPLING_MODE_CONVERTER);
      return new ResModeSpec(resamplingMode);
    }
    catch (final ParameterException e) {
      throw new ConversionException(
        new ParsingException(
          4,
          value,
          e));
    }
  }

  @Override
  @NotNull
  public String revert(@NotNull ResModeSpec src) throws ConversionException {
    // The lookup maps each PREFILTER mode to the same name as its base mode, so a value reverted
    // from one of those modes converts back to the base mode, not to the PREFILTER mode.
    final String modeString = RES_MODE_STRINGS.get(src.resamplingMode);

    // A mode missing from RES_MODE_STRINGS fails this check when assertions are enabled.
    assert modeString != null : "Unsupported resampling mode: " + src.resamplingMode;
    return modeString;
  }

  /**
   * These instances are built before the tables below are initialized; that works because the
   * constructor reads no table, and convert and revert read the tables only when called.
   */
  private static final Converter<String, ResModeSpec> INSTANCE = new ResModeSpecConverter();

  private static final Parser<ResModeSpec> PARSER_INSTANCE = ParserUtil.parser(new ResModeSpecConverter());

  private static final ResamplingModeEnum DEFAULT_RESAMPLING_MODE = ResamplingModeEnum.TRILINEAR;

  /**
   * Several tokens name the same mode: "norm", "trilin" and "0" all give TRILINEAR. The digits 0
   * to 8 form a numeric alternative to the names, e.g. "1" gives LANCZOS and "8" gives
   * BICUBICSHARPER.
   */
  private static final Converter<String, ResamplingModeEnum> RESAMPLING_MODE_CONVERTER =
    GenericEnumConverter.genericEnumConverter(
      ResamplingModeEnum.class,
      false,
      CollectionUtil.mapOf(CollectionUtil.mapEntry("norm", ResamplingModeEnum.TRILINEAR),
            CollectionUtil.mapEntry("trilin", ResamplingModeEnum.TRILINEAR),
            CollectionUtil.mapEntry("bilin", ResamplingModeEnum.BILINEAR),
            CollectionUtil.mapEntry("bicub", ResamplingModeEnum.BICUBIC),
            CollectionUtil.mapEntry("bisharp", ResamplingModeEnum.BICUBICSHARPER),
            CollectionUtil.mapEntry("sharp", ResamplingModeEnum.LANCZOS),
            CollectionUtil.mapEntry("sharp2", ResamplingModeEnum.SHARP2),
            CollectionUtil.mapEntry("sharp2fast", ResamplingModeEnum.SHARP2FAST),
            CollectionUtil.mapEntry("sharp3", ResamplingModeEnum.SHARP3),
            CollectionUtil.mapEntry("sharp4", ResamplingModeEnum.SHARP4),
            CollectionUtil.mapEntry("0", ResamplingModeEnum.TRILINEAR),
            CollectionUtil.mapEntry("1", ResamplingModeEnum.LANCZOS),
            CollectionUtil.mapEntry("2", ResamplingModeEnum.BILINEAR),
            CollectionUtil.mapEntry("3", ResamplingModeEnum.BICUBIC),
            CollectionUtil.mapEntry("4", ResamplingModeEnum.SHARP2),
            CollectionUtil.mapEntry("5", ResamplingModeEnum.SHARP2FAST),
            CollectionUtil.mapEntry("6", ResamplingModeEnum.SHARP3),
            CollectionUtil.mapEntry("7", ResamplingModeEnum.SHARP4),
            CollectionUtil.mapEntry("8", ResamplingModeEnum.BICUBICSHARPER)
      ));

  /**
   * revert writes names only, never digit codes or "norm"; for example, "1" converts to LANCZOS
   * and reverts to "sharp". PREFILTERBICUBIC reverts to "bicub", which converts to BICUBIC.
   */
  private static final Map<ResamplingModeEnum, String> RES_MODE_STRINGS =
    CollectionUtil.mapOf(CollectionUtil.mapEntry(ResamplingModeEnum.TRILINEAR, "trilin"),
          CollectionUtil.mapEntry(ResamplingModeEnum.BILINEAR, "bilin"),
          CollectionUtil.mapEntry(ResamplingModeEnum.BICUBIC, "bicub"),
          CollectionUtil.mapEntry(ResamplingModeEnum.BICUBICSHARPER, "bisharp"),
          CollectionUtil.mapEntry(ResamplingModeEnum.LANCZOS, "sharp"),
          CollectionUtil.mapEntry(ResamplingModeEnum.SHARP2, "sharp2"),
          CollectionUtil.mapEntry(ResamplingModeEnum.SHARP2FAST, "sharp2fast"),
          CollectionUtil.mapEntry(ResamplingModeEnum.SHARP3, "sharp3"),
          CollectionUtil.mapEntry(ResamplingModeEnum.SHARP4, "sharp4"),
          CollectionUtil.mapEntry(ResamplingModeEnum.PREFILTERBICUBIC, "bicub"),
          CollectionUtil.mapEntry(ResamplingModeEnum.PREFILTERBICUBICSHARPER, "bisharp"),
          CollectionUtil.mapEntry(ResamplingModeEnum.PREFILTERBILINEAR, "bilin"),
          CollectionUtil.mapEntry(ResamplingModeEnum.PREFILTERLANCZOS, "sharp"),
          CollectionUtil.mapEntry(ResamplingModeEnum.PREFILTERTRILINEAR, "trilin"));

  private ResModeSpecConverter() {
    super(String.class, ResModeSpec.class);
  }
}
