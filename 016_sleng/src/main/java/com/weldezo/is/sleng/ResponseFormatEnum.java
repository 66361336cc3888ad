package com.weldezo.is.sleng;

import static com.weldezo.is.sleng.ImageEncodingEnum.LZW;
import static com.weldezo.is.sleng.ImageEncodingEnum.NONE;
import static com.weldezo.is.sleng.ImageEncodingEnum.RLE;
import static com.weldezo.is.sleng.ImageEncodingEnum.WEBP_LOSSY;
import static com.weldezo.is.sleng.ImageEncodingEnum.ZIP;

/**
 * Output formats of a request, each with the encoding used when the request names none. Written by
 * ordinal; tables elsewhere are indexed by it, so a new constant needs an entry in each of them.
 */
public enum ResponseFormatEnum {
    GIF(LZW),
    JPEG(ImageEncodingEnum.JPEG),
    PJPEG(ImageEncodingEnum.JPEG),
    PNG(ZIP),
    PNG8(ZIP),
    TIF(NONE),
    EPS(NONE),
    PTIF(NONE),
    SWF(ImageEncodingEnum.JPEG),
    SWF3(ImageEncodingEnum.JPEG),
    XML(ImageEncodingEnum.JPEG),
    PCX(RLE),
    DEFLATE(ZIP),
    PROPS(ImageEncodingEnum.JPEG),
    HTML(ImageEncodingEnum.JPEG),
    JAVA_SCRIPT(ImageEncodingEnum.JPEG),
    PDF(NONE),
    SIMPLE(NONE),
    F4M(NONE),
    M3U8(NONE),
    PSD(NONE),
    WEBP(WEBP_LOSSY);

    public final ImageEncodingEnum defaultEncoding;

    ResponseFormatEnum(ImageEncodingEnum defaultEncoding) {
        this.defaultEncoding = defaultEncoding;
    }
}
