package com.weldezo.is.sleng;

import com.weldezo.is.util.Disposable;
import com.weldezo.is.util.RectInt;
import com.weldezo.is.util.SizeInt;

import org.jetbrains.annotations.NotNull;

/**
 * The pixels of a rendered image, held by the image server until disposed.
 */
public interface ImageAccess extends Disposable {

    @NotNull
    SizeInt getSize();

    /**
     * The whole image, encoded in the output format.
     */
    @NotNull
    byte[] getRaw() throws ImageAccessException;

    /**
     * The part of the image in rect, given in output pixels, encoded; scale is the number of
     * source pixels per output pixel.
     */
    @NotNull
    byte[] getRaw(@NotNull RectInt rect, double scale) throws ImageAccessException;
}
