package com.weldezo.is.sleng.ipp;

import com.weldezo.is.sleng.ResponseFormatEnum;

/**
 * Image file format codes of the image server, in its 0x0002xxxx enumeration space. The formats
 * that answer with JPEG pixels (Flash and the property formats) share the JPEG code.
 */
public final class IppFormatMap {

    public static int slengToIpp(ResponseFormatEnum format) {
        switch (format) {
            case GIF:
                return 0x00020000;
            case JPEG:
            case PJPEG:
            case SWF:
            case SWF3:
            case XML:
            case PROPS:
            case HTML:
            case JAVA_SCRIPT:
                return 0x00020001;
            case PNG:
            case PNG8:
                return 0x00020002;
            case TIF:
            case PTIF:
                return 0x00020003;
            case EPS:
                return 0x00020004;
            case PCX:
                return 0x00020005;
            case DEFLATE:
                return 0x00020006;
            case PDF:
                return 0x00020007;
            case SIMPLE:
                return 0x00020008;
            case PSD:
                return 0x00020009;
            case WEBP:
                return 0x0002000A;
            default:
                throw new AssertionError(format);
        }
    }

    private IppFormatMap() {
    }
}
