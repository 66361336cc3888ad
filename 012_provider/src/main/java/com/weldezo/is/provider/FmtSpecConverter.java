/*
 * Turns a format parameter string into a FmtSpec. It looks up the format token in a fixed table
 * that gives the response format and an alpha flag. It then reads the optional type, encoding and
 * layout values and rejects combinations that the chosen format does not allow. A pyramided TIF
 * layout becomes PTIF. The two shared instances differ only in whether a missing encoding is
 * filled from the format's default encoding. Parameter and parsing errors leave convert wrapped in
 * a ConversionException.
 */
package com.weldezo.is.provider;

import com.weldezo.is.sleng.ColorSpaceEnum;
import com.weldezo.is.sleng.ImageEncodingEnum;
import com.weldezo.is.sleng.ImageLayoutEnum;
import com.weldezo.is.sleng.ResponseFormatEnum;
import com.weldezo.is.util.Converter;
import com.weldezo.is.util.text.ParamAccess;
import com.weldezo.is.util.text.ParameterException;
import com.weldezo.is.util.text.Parser;
import com.weldezo.is.util.text.ParsingException;
import com.weldezo.is.util.text.access.ListParamAccess;

import org.apache.commons.beanutils.ConversionException;
import org.jetbrains.annotations.NotNull;

import static com.weldezo.is.util.collections.CollectionUtil.mapOf;
import static com.weldezo.is.util.collections.MapEntry.mapEntry;
import static com.weldezo.is.util.text.converters.EnumConverter.enumConverter;
import static com.weldezo.is.util.text.parsers.EnumParser.enumParser;

/**
 * Format specification converter to/from string
 */
public class FmtSpecConverter extends Converter<String, FmtSpec> {
  /**
   * Shared instance that fills in the format's default encoding when none is given; convert keeps
   * no per-call state, so one instance serves every caller.
   */
  private static final FmtSpecConverter DEFAULT = new FmtSpecConverter(true);
  /**
   * Shared instance that leaves the encoding null when the string names none.
   */
  private static final FmtSpecConverter NO_FORMAT_DEFAULTS = new FmtSpecConverter(false);

  /**
   * Maps each accepted format token to a response format and an alpha flag. JPG/JPEG and
   * PJPG/PJPEG are aliases, and each -ALPHA variant sets hasAlpha. DEFLATE and PSD always carry
   * alpha even without a suffix.
   */
  private static final Parser<FormatSpec> FORMAT_PARSER = enumParser(FormatSpec.class, false,
      mapOf(
          mapEntry("GIF", new FormatSpec(ResponseFormatEnum.GIF, false)),
          mapEntry("GIF-ALPHA", new FormatSpec(ResponseFormatEnum.GIF, true)),
          mapEntry("JPEG", new FormatSpec(ResponseFormatEnum.JPEG, false)),
          mapEntry("JPG", new FormatSpec(ResponseFormatEnum.JPEG, false)),
          mapEntry("PJPG", new FormatSpec(ResponseFormatEnum.PJPEG, false)),
          mapEntry("PJPEG", new FormatSpec(ResponseFormatEnum.PJPEG, false)),
          mapEntry("PNG", new FormatSpec(ResponseFormatEnum.PNG, false)),
          mapEntry("PNG8", new FormatSpec(ResponseFormatEnum.PNG8, false)),
          mapEntry("PNG-ALPHA", new FormatSpec(ResponseFormatEnum.PNG, true)),
          mapEntry("PNG8-ALPHA", new FormatSpec(ResponseFormatEnum.PNG8, true)),
          mapEntry("TIF", new FormatSpec(ResponseFormatEnum.TIF, false)),
          mapEntry("TIF-ALPHA", new FormatSpec(ResponseFormatEnum.TIF, true)),
          mapEntry("EPS", new FormatSpec(ResponseFormatEnum.EPS, false)),
          mapEntry("SWF", new FormatSpec(ResponseFormatEnum.SWF, false)),
          mapEntry("SWF3", new FormatSpec(ResponseFormatEnum.SWF3, false)),
          mapEntry("SWF-ALPHA", new FormatSpec(ResponseFormatEnum.SWF, true)),
          mapEntry("SWF3-ALPHA", new FormatSpec(ResponseFormatEnum.SWF3, true)),
          mapEntry("PCX", new FormatSpec(ResponseFormatEnum.PCX, false)),
          mapEntry("PROPS", new FormatSpec(ResponseFormatEnum.PROPS, false)),
          mapEntry("XML", new FormatSpec(ResponseFormatEnum.XML, false)),
          mapEntry("HTML", new FormatSpec(ResponseFormatEnum.HTML, false)),
          mapEntry("JAVA-SCRIPT", new FormatSpec(ResponseFormatEnum.JAVA_SCRIPT, false)),
          mapEntry("PTIF", new FormatSpec(ResponseFormatEnum.PTIF, false)),
          mapEntry("PTIF-ALPHA", new FormatSpec(ResponseFormatEnum.PTIF, true)),
          mapEntry("DEFLATE", new FormatSpec(ResponseFormatEnum.DEFLATE, true)),
          mapEntry("PDF", new FormatSpec(ResponseFormatEnum.PDF, false)),
          mapEntry("SIMPLE", new FormatSpec(ResponseFormatEnum.SIMPLE, false)),
          mapEntry("SIMPLE-ALPHA", new FormatSpec(ResponseFormatEnum.SIMPLE, true)),
          mapEntry("F4M", new FormatSpec(ResponseFormatEnum.F4M, false)),
          mapEntry("M3U8", new FormatSpec(ResponseFormatEnum.M3U8, false)),
          mapEntry("WEBP", new FormatSpec(ResponseFormatEnum.WEBP, false)),
          mapEntry("WEBP-ALPHA", new FormatSpec(ResponseFormatEnum.WEBP, true)),
          mapEntry("PSD", new FormatSpec(ResponseFormatEnum.PSD, true))
      ));

  /**
   * Used when the string has no format value, so an empty format yields JPEG without alpha.
   */
  private static final FormatSpec DEFAULT_FORMAT_SPEC = new FormatSpec(ResponseFormatEnum.JPEG, false);
  private static final Converter<String, ColorSpaceEnum> COLOR_SPACE_PARSER = enumConverter(ColorSpaceEnum.class, false);
  private static final Converter<String, ImageLayoutEnum> LAYOUT_PARSER = enumConverter(ImageLayoutEnum.class, false);

  /**
   * Only decides whether a null encoding is replaced by formatSpec.format.defaultEncoding in
   * convert.
   */
  private final boolean useFormatDefaults;

  @NotNull
  public static Converter<String, FmtSpec> fmtSpecConverter() {
    return DEFAULT;
  }

  @NotNull
  public static Converter<String, FmtSpec> noFormatDefaultsFmtSpecConverter() {
    return NO_FORMAT_DEFAULTS;
  }

  @Override
  @NotNull
  public FmtSpec convert(@NotNull final String value) throws ConversionException {
    try {
      final ParamAccess list = new ListParamAccess(value);
      final FormatSpec formatSpec = list.getCustom("format", DEFAULT_FORMAT_SPEC, FORMAT_PARSER);
      // Color space and encoding are checked against the table's format, before parseLayout can
      // turn TIF into PTIF; TIF and PTIF share an encoding branch, so the result is the same
      // either way.
      final ColorSpaceEnum colorSpace = parseColorSpace(formatSpec.format, list);
      ImageEncodingEnum encoding = parseEncoding(formatSpec.format, list);
      final ResponseFormatEnum format = parseLayout(formatSpec.format, list);

      // The default comes from the table's format, not the layout-adjusted one: "TIF" with a
      // pyramided layout yields format PTIF but TIF's default encoding.
      if (encoding == null && useFormatDefaults) {
        encoding = formatSpec.format.defaultEncoding;
      }

      return FmtSpec.fmtSpecBuilder().
          encoding(encoding).
          colorSpace(colorSpace).
          format(format).
          hasAlpha(formatSpec.hasAlpha).
          getProduct();
    } catch (ParameterException e) {
      // A malformed parameter is reported as a ParsingException with code 4 that carries the whole
      // input string.
      throw new ConversionException(new ParsingException(4, value, e));
    } catch (ParsingException e) {
      throw new ConversionException(e);
    }
  }

  @Override
  @NotNull
  public String revert(@NotNull final FmtSpec src) throws ConversionException {
    // The string form depends entirely on FmtSpec.toString; nothing here checks it against the
    // tokens convert accepts.
    return src.toString();
  }

  /**
   * Private so that only the two shared instances exist; callers obtain them through the static
   * factory methods.
   */
  private FmtSpecConverter(final boolean useFormatDefaults) {
    super(String.class, FmtSpec.class);
    this.useFormatDefaults = useFormatDefaults;
  }

  /**
   * Only TIF reads the layout value, and only PYRAMIDED changes the result. Every other format
   * returns unchanged without parsing layout at all. For example, "TIF-ALPHA" with a pyramided
   * layout gives PTIF, and hasAlpha stays true.
   */
  private static ResponseFormatEnum parseLayout(final ResponseFormatEnum format, final ParamAccess list)
      throws ParameterException {
    ResponseFormatEnum result = format;
    if (result == ResponseFormatEnum.TIF) {
      final ImageLayoutEnum layout = list.getCustom("layout", null, LAYOUT_PARSER);
      if (layout == ImageLayoutEnum.PYRAMIDED) {
        result = ResponseFormatEnum.PTIF;
      }
    }
    return result;
  }

  private ColorSpaceEnum parseColorSpace(final ResponseFormatEnum format, final ParamAccess list)
      throws ParsingException, ParameterException {

    // Null when the type value is absent, and null passes all checks below.
    final ColorSpaceEnum colorSpace = list.getCustom("type", null, COLOR_SPACE_PARSER);

    // The listed formats reject CMYK. The switch has no default, so every other format accepts any
    // color space here.
    switch (format) {
      case GIF:
      case PNG:
      case PNG8:
      case SWF:
      case SWF3:
      case PCX:
      case WEBP:
        if (colorSpace == ColorSpaceEnum.CMYK) {
          throw new ParsingException(4, "Illegal color space: " + colorSpace, null);
        }
    }
    // WEBP is stricter: it rejects GRAY as well as CMYK.
    if (format == ResponseFormatEnum.WEBP && colorSpace == ColorSpaceEnum.GRAY) {
      throw new ParsingException(4, "Illegal color space: " + colorSpace, null);
    }
    return colorSpace;
  }

  private ImageEncodingEnum parseEncoding(final ResponseFormatEnum format, final ParamAccess list)
      throws ParameterException, ParsingException {
    ImageEncodingEnum result;
    // Returns null for formats that take no encoding. For WEBP, TIF/PTIF and PDF, it reads an
    // optional encoding value and rejects the ones that format cannot use. Adding a format to the
    // table needs a case here, or convert throws an AssertionError.
    switch (format) {
      // formats that don't have encoding and might fail
      case GIF:
      case PNG:
      case PNG8:
      case SWF:
      case SWF3:
      case PCX:
      case JPEG:
      case PJPEG:
      case EPS:
      case PROPS:
      case XML:
      case HTML:
      case JAVA_SCRIPT:
      case DEFLATE:
      case SIMPLE:
      case F4M:
      case PSD:
      case M3U8:
        //failed on extra encoding argument
        if (list.contains("extra parameter")) {
          throw new ParsingException(0, list.getAsString("extra parameter"), null);
        }
        return null;
      case WEBP:
        result = list.getCustom("encoding", null, ImageEncodingParser.DEFAULT);
        // WEBP accepts only encodings outside this list, so JPEG, LZW, ZIP, NONE and RLE are
        // refused.
        if (result == ImageEncodingEnum.JPEG || result == ImageEncodingEnum.LZW ||
            result == ImageEncodingEnum.ZIP || result == ImageEncodingEnum.NONE || result == ImageEncodingEnum.RLE) {
          throw new ParsingException(4, "Unsupported encoding: " + result, null);
        }
        return result;
      case TIF:
      case PTIF:
        result = list.getCustom("encoding", null, ImageEncodingParser.DEFAULT);
        // TIF and PTIF refuse only the two WebP encodings.
        if (result == ImageEncodingEnum.WEBP_LOSSY || result == ImageEncodingEnum.WEBP_LOSSLESS) {
          throw new ParsingException(4, "Unsupported encoding: " + result, null);
        }
        return result;
      case PDF:
        result = list.getCustom("encoding", null, ImageEncodingParser.DEFAULT);
        // PDF refuses LZW and both WebP encodings.
        if (result == ImageEncodingEnum.LZW || result == ImageEncodingEnum.WEBP_LOSSY ||
            result == ImageEncodingEnum.WEBP_LOSSLESS) {
          throw new ParsingException(4, "Unsupported encoding: " + result, null);
        }
        return result;

      default:
        // Reached only for a format that has no case above.
        throw new AssertionError(format);
    }
  }

  /**
   * Holds the table's result for one token: the response format and whether the token asked for
   * alpha.
   */
  private static class FormatSpec {
    private final ResponseFormatEnum format;
    private final boolean hasAlpha;

    private FormatSpec(@NotNull final ResponseFormatEnum format, final boolean hasAlpha) {
      this.format = format;
      this.hasAlpha = hasAlpha;
    }
  }
}
