package com.weldezo.is.ps.provider;

import com.weldezo.is.provider.FmtSpec;
import com.weldezo.is.provider.FmtSpecConverter;
import com.weldezo.is.provider.RequestTypeSpec;

/**
 * The values a request has when neither the catalog nor the URL sets them: a JPEG image.
 */
public final class RequestDefaults {

    public static final FmtSpec FMT = FmtSpecConverter.fmtSpecConverter().convert("jpeg");

    public static final RequestTypeSpec REQ = RequestTypeSpec.requestTypeSpec();

    private RequestDefaults() {
    }
}
