/*
 * Maps a response format and image encoding to an integer encoding code. Formats with a fixed
 * encoding return a constant. TIF/PTIF, PDF and WEBP look the encoding up in per-format tables
 * indexed by ImageEncodingEnum ordinal, filled in static blocks. INVALID_ENCODING marks
 * unsupported pairs, and each table goes through Scaffold.validateMapping once filled.
 */
package com.weldezo.is.sleng.ipp;

import com.weldezo.is.sleng.ImageEncodingEnum;
import com.weldezo.is.sleng.ResponseFormatEnum;
import com.weldezo.is.util.error.Scaffold;

public class IppEncodingMap {

    /**
     * Marker for unsupported encodings. The getters compare table entries to this exact Integer
     * object by reference. That works only because every unsupported slot is assigned this same
     * constant.
     */
    private static final Integer INVALID_ENCODING = -1;

    /**
     * Indexed by ImageEncodingEnum ordinal. A new enum constant needs a slot in all three tables,
     * or its entry stays null.
     */
    public static Integer PDF_ENCODING_MAP[] = new Integer[ImageEncodingEnum.values().length];

    static {

        PDF_ENCODING_MAP[ImageEncodingEnum.NONE.ordinal()] = 131250;
        PDF_ENCODING_MAP[ImageEncodingEnum.ZIP.ordinal()] = 131248;
        PDF_ENCODING_MAP[ImageEncodingEnum.JPEG.ordinal()] = 131249;
        PDF_ENCODING_MAP[ImageEncodingEnum.LZW.ordinal()] = INVALID_ENCODING;
        PDF_ENCODING_MAP[ImageEncodingEnum.RLE.ordinal()] = INVALID_ENCODING;
        PDF_ENCODING_MAP[ImageEncodingEnum.WEBP_LOSSY.ordinal()] = INVALID_ENCODING;
        PDF_ENCODING_MAP[ImageEncodingEnum.WEBP_LOSSLESS.ordinal()] = INVALID_ENCODING;

        Scaffold.validateMapping(ImageEncodingEnum.class, PDF_ENCODING_MAP);
    }

    public static Integer TIFF_ENCODING_MAP[] = new Integer[ImageEncodingEnum.values().length];

    static {

        TIFF_ENCODING_MAP[ImageEncodingEnum.NONE.ordinal()] = 131088;
        TIFF_ENCODING_MAP[ImageEncodingEnum.ZIP.ordinal()] = 131100;
        TIFF_ENCODING_MAP[ImageEncodingEnum.JPEG.ordinal()] = 131089;
        TIFF_ENCODING_MAP[ImageEncodingEnum.LZW.ordinal()] = 131090;
        TIFF_ENCODING_MAP[ImageEncodingEnum.RLE.ordinal()] = INVALID_ENCODING;
        TIFF_ENCODING_MAP[ImageEncodingEnum.WEBP_LOSSY.ordinal()] = INVALID_ENCODING;
        TIFF_ENCODING_MAP[ImageEncodingEnum.WEBP_LOSSLESS.ordinal()] = INVALID_ENCODING;

        Scaffold.validateMapping(ImageEncodingEnum.class, TIFF_ENCODING_MAP);
    }

    public static Integer WEBP_ENCODING_MAP[] = new Integer[ImageEncodingEnum.values().length];

    static {
        WEBP_ENCODING_MAP[ImageEncodingEnum.NONE.ordinal()] = INVALID_ENCODING;
        WEBP_ENCODING_MAP[ImageEncodingEnum.ZIP.ordinal()] = INVALID_ENCODING;
        WEBP_ENCODING_MAP[ImageEncodingEnum.JPEG.ordinal()] = INVALID_ENCODING;
        WEBP_ENCODING_MAP[ImageEncodingEnum.LZW.ordinal()] = INVALID_ENCODING;
        WEBP_ENCODING_MAP[ImageEncodingEnum.RLE.ordinal()] = INVALID_ENCODING;
        WEBP_ENCODING_MAP[ImageEncodingEnum.WEBP_LOSSY.ordinal()] = 131296;
        WEBP_ENCODING_MAP[ImageEncodingEnum.WEBP_LOSSLESS.ordinal()] = 131297;

        Scaffold.validateMapping(ImageEncodingEnum.class, WEBP_ENCODING_MAP);
    }

    /**
     * The asserts on fixed formats check only while assertions are enabled. With them off, a
     * mismatched encoding still gets the constant. For example, get(TIF, LZW) reads
     * TIFF_ENCODING_MAP at LZW's ordinal and returns 131090.
     */
    public static int get(ResponseFormatEnum responseFormat, ImageEncodingEnum imageEncoding) {
        switch (responseFormat) {
            case GIF:
                assert imageEncoding == ImageEncodingEnum.LZW : imageEncoding;
                return 131200;
            case JPEG:
                assert imageEncoding == ImageEncodingEnum.JPEG : imageEncoding;
                return 131104;
            case PJPEG:
                assert imageEncoding == ImageEncodingEnum.JPEG : imageEncoding;
                return 131106;
            case PNG8:
            case PNG:
                assert imageEncoding == ImageEncodingEnum.ZIP : imageEncoding;
                return 131216;
            case TIF:
            case PTIF:
                return getTiffEncoding(imageEncoding);
            case EPS:
                // EPS ignores the encoding argument.
                return 131120;
            case PDF:
                return getPdfEncoding(imageEncoding);
            case SWF:
                assert imageEncoding == ImageEncodingEnum.JPEG : imageEncoding;
                return 131104;
            case SWF3:
                assert imageEncoding == ImageEncodingEnum.JPEG : imageEncoding;
                return 131104;
            case PCX:
                assert imageEncoding == ImageEncodingEnum.RLE : imageEncoding;
                return 131232;
            case PROPS:
            case XML:
            case HTML:
            case JAVA_SCRIPT:
                // These text formats ignore the encoding and return the same code as JPEG.
                return 131104;
            case DEFLATE:
                return 131084;
            case SIMPLE:
                return 131264;
            case WEBP:
                return getWebPEncoding(imageEncoding);
            default:
                throw new AssertionError(responseFormat + ", " + imageEncoding);
        }
    }

    private static int getTiffEncoding(ImageEncodingEnum encoding) {
        // With assertions disabled, an unsupported encoding is not rejected here and returns -1.
        assert TIFF_ENCODING_MAP[encoding.ordinal()] != INVALID_ENCODING : encoding;
        return TIFF_ENCODING_MAP[encoding.ordinal()];
    }

    private static int getPdfEncoding(ImageEncodingEnum encoding) {
        assert PDF_ENCODING_MAP[encoding.ordinal()] != INVALID_ENCODING : encoding;
        return PDF_ENCODING_MAP[encoding.ordinal()];
    }

    private static int getWebPEncoding(ImageEncodingEnum imageEncoding) {
        assert WEBP_ENCODING_MAP[imageEncoding.ordinal()] != INVALID_ENCODING : imageEncoding;
        return WEBP_ENCODING_MAP[imageEncoding.ordinal()];
    }
}
