/*
 * Lists a fixed set of response content types, each constant carrying the MIME text that toString
 * returns.
 */
package com.weldezo.is.util;

import org.jetbrains.annotations.NotNull;

/**
 * The content type of a response; toString() is the MIME type.
 */
public enum MimeTypeEnum {
    IMAGE_GIF("image/gif"),
    IMAGE_JPEG("image/jpeg"),
    IMAGE_PNG("image/png"),
    IMAGE_TIFF("image/tiff"),
    IMAGE_EPS("image/eps"),
    IMAGE_X_PCX("image/x-pcx"),
    IMAGE_WEBP("image/webp"),
    APPLICATION_X_SHOCKWAVE_FLASH("application/x-shockwave-flash"),
    APPLICATION_OCTET_STREAM("application/octet-stream"),
    APPLICATION_PDF("application/pdf"),
    APPLICATION_PHOTOSHOP("application/photoshop"),
    APPLICATION_JSON("application/json"),
    APPLICATION_JAVA_SERIALIZED_OBJECT("application/x-java-serialized-object"),
    TEXT_XML("text/xml"),
    TEXT_PLAIN("text/plain"),
    TEXT_HTML("text/html"),
    TEXT_JAVASCRIPT("text/javascript");

    /**
     * Holds the MIME text given in each constant's declaration.
     */
    @NotNull
    private final String mimeType;

    MimeTypeEnum(@NotNull String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public String toString() {
        // Returns the MIME text rather than the constant name, so IMAGE_PNG prints as image/png;
        // name() still gives "IMAGE_PNG".
        return mimeType;
    }
}
