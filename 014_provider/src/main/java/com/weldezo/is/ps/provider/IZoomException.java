/*
 * Carries a numeric code for a request failure. getMessage(code) overrides the
 * ApplicationException hook to give the text for that code. Codes 1 to 20 each have their own
 * text; any other code gets a generic "Request error" text that includes the number.
 */
package com.weldezo.is.ps.provider;

import com.weldezo.is.util.error.ApplicationException;

import org.jetbrains.annotations.Nullable;

/**
 * A request the image serving front refuses or cannot answer; the code names the reason.
 */
public class IZoomException extends ApplicationException {

    /**
     * These numbers overlap CatalogRecordException's codes (both use 1), so a code identifies a
     * reason only together with the exception class.
     */
    public static final int INVALID_REQUEST = 1;
    public static final int ILLEGAL_PATH = 2;
    public static final int INVALID_LOCK = 3;
    public static final int UNSUPPORTED_FORMAT = 4;
    public static final int IMAGE_NOT_FOUND = 5;
    public static final int DEFAULT_CATALOG_FORBIDDEN = 6;
    public static final int ILLEGAL_VIEW_SOURCE = 7;
    public static final int ILLEGAL_LAYER_SOURCE = 8;
    public static final int INVALID_TEMPLATE_OBJECT = 9;
    public static final int ABSOLUTE_URLS_FORBIDDEN = 10;
    public static final int INVALID_CATALOG_ROOT_URL = 11;
    public static final int FIT_MODIFIER_ERROR = 12;
    public static final int COULD_NOT_COMPUTE_EXPIRATION = 13;
    public static final int INVALID_SAVE_TO_FILE = 14;
    public static final int INVALID_ENCODE = 15;
    public static final int XML_ENCODING_ERROR = 16;
    public static final int XML_ATTRIBUTE_ERROR = 17;
    public static final int FVCTX_PUBLIC_MAPS_TARGETS_ERROR = 18;
    public static final int NESTED_MEDIA_SET_ERROR = 19;
    /**
     * A new code needs its own case in getMessage, or it falls to the default text.
     */
    public static final int INVALID_VIDEO_SET = 20;

    /**
     * The same as the three-argument form with no cause.
     */
    public IZoomException(int code, @Nullable String msg) {
        this(code, msg, null);
    }

    public IZoomException(int code, @Nullable String msg, @Nullable Throwable cause) {
        super(code, msg, cause);
    }

    /**
     * Returns the text for a code. An unknown code such as 21 gives "Request error 21" rather than
     * failing.
     */
    @Override
    protected String getMessage(int code) {
        switch (code) {
            case INVALID_REQUEST:
                return "Invalid request";
            case ILLEGAL_PATH:
                return "Illegal path";
            case INVALID_LOCK:
                return "Invalid lock";
            case UNSUPPORTED_FORMAT:
                return "Unsupported format";
            case IMAGE_NOT_FOUND:
                return "Image not found";
            case DEFAULT_CATALOG_FORBIDDEN:
                return "Requests to the default catalog are not allowed";
            case ILLEGAL_VIEW_SOURCE:
                return "Illegal view source";
            case ILLEGAL_LAYER_SOURCE:
                return "Illegal layer source";
            case INVALID_TEMPLATE_OBJECT:
                return "Invalid template";
            case ABSOLUTE_URLS_FORBIDDEN:
                return "Absolute URLs are not allowed";
            case INVALID_CATALOG_ROOT_URL:
                return "The catalog has no root URL";
            case FIT_MODIFIER_ERROR:
                return "Invalid fit modifier";
            case COULD_NOT_COMPUTE_EXPIRATION:
                return "Could not compute the expiration";
            case INVALID_SAVE_TO_FILE:
                return "Invalid save to file request";
            case INVALID_ENCODE:
                return "Invalid encoding";
            case XML_ENCODING_ERROR:
                return "XML encoding error";
            case XML_ATTRIBUTE_ERROR:
                return "XML attribute error";
            case FVCTX_PUBLIC_MAPS_TARGETS_ERROR:
                return "Maps and targets error";
            case NESTED_MEDIA_SET_ERROR:
                return "Nested media set";
            case INVALID_VIDEO_SET:
                return "Invalid video set";
            default:
                return "Request error " + code;
        }
    }
}
