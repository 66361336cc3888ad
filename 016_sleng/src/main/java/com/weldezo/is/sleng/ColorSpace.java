/*
 * Describes a color space as an optional color model plus an optional profile name; the
 * no-argument constructor gives plain RGB with no profile. Equality and hashing use both fields,
 * and binary read and write go through the shared SERIALIZER.
 */
package com.weldezo.is.sleng;

import com.weldezo.is.util.Writable;
import com.weldezo.is.util.serializers.Serializer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ColorSpace implements Writable, Serializable {

    public static final Serializer<ColorSpace> SERIALIZER = new ColorSpaceSerializer();

    @Nullable
    public final ColorSpaceEnum colorModel;

    @Nullable
    public final String profile;

    public ColorSpace() {
        colorModel = ColorSpaceEnum.RGB;
        profile = null;
    }

    public ColorSpace(ColorSpaceEnum colorModel, String profile) {
        // At least one of model and profile must be set, though this is checked only when
        // assertions are enabled.
        assert colorModel != null || profile != null;
        this.colorModel = colorModel;
        this.profile = profile;
    }

    @Nullable
    public ColorSpaceEnum getColorModel() {
        return colorModel;
    }

    @Nullable
    public String getProfile() {
        return profile;
    }

    /**
     * True only for the RGB model with no profile, so an RGB space that carries a profile returns
     * false.
     */
    public boolean isPlainRGB() {
        return colorModel == ColorSpaceEnum.RGB && profile == null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ColorSpace that = (ColorSpace) o;

        if (colorModel != that.colorModel) return false;
        // Two non-null profiles compare by string content; if only one of them is null, the spaces
        // are unequal.
        if (profile != null && that.profile != null) {
            return profile.equals(that.profile);
        }

        if (profile != null || that.profile != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal spaces produce equal hashes.
        return Objects.hash(colorModel, profile);
    }

    @Override
    public String toString() {
        return "ColorSpace{" +
                "colorModel=" + colorModel +
                ", profile='" + profile + '\'' +
                '}';
    }

    @NotNull
    public static ColorSpace read(@NotNull DataInputStream input) throws IOException {
        return SERIALIZER.load(input);
    }

    @Override
    public void write(@NotNull DataOutputStream output) throws IOException {
        SERIALIZER.store(this, output);
    }

}
