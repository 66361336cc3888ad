/*
 * Holds an immutable colour request of three parts and gives it a binary form. write emits the
 * Color through its own write, then the profile type as an int ordinal, then the profile through a
 * nullable string serializer, and read consumes them in that same order. The one-argument
 * constructor and the shared constants mean a colour in the output space with no profile. Equality
 * covers all three parts.
 */
package com.weldezo.is.sleng;

import com.weldezo.is.util.Writable;
import com.weldezo.is.util.serializers.Serializer;
import com.weldezo.is.util.serializers.Serializers;
import com.weldezo.is.util.serializers.StringSerializer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A colour as a request gives it: the colour, whether it is meant in the output colour space or in
 * an input profile, and that profile. The engine resolves it into the output colour space.
 */
public class ColorSpec implements Writable, Serializable {

    public static final ColorSpec CLEAR = new ColorSpec(Color.CLEAR);

    public static final ColorSpec RGB_BLACK = new ColorSpec(Color.RGB_BLACK);

    public static final ColorSpec GRAY_BLACK = new ColorSpec(Color.GRAY_BLACK);

    public static final ColorSpec GRAY_WHITE = new ColorSpec(Color.GRAY_WHITE);

    private static final Serializer<String> PROFILE_SERIALIZER =
            Serializers.nullableSerializer(StringSerializer.stringSerializer());

    @NotNull
    private final Color color;
    @NotNull
    private final ProfileTypeEnum profileType;
    @Nullable
    private final String profile;

    public ColorSpec(@NotNull Color color) {
        this(color, ProfileTypeEnum.OUTPUT, null);
    }

    public ColorSpec(@NotNull Color color, @NotNull ProfileTypeEnum profileType, @Nullable String profile) {
        this.color = color;
        this.profileType = profileType;
        this.profile = profile;
    }

    @NotNull
    public Color getColor() {
        return color;
    }

    @NotNull
    public ProfileTypeEnum getProfileType() {
        return profileType;
    }

    @Nullable
    public String getProfile() {
        return profile;
    }

    @NotNull
    public static ColorSpec read(@NotNull DataInputStream input) throws IOException {
        final Color color = Color.read(input);
        // An ordinal outside ProfileTypeEnum.values() throws ArrayIndexOutOfBoundsException, and
        // reordering that enum changes the meaning of stored specs.
        final ProfileTypeEnum profileType = ProfileTypeEnum.values()[input.readInt()];
        return new ColorSpec(color, profileType, PROFILE_SERIALIZER.load(input));
    }

    @Override
    public void write(@NotNull DataOutputStream output) throws IOException {
        color.write(output);
        output.writeInt(profileType.ordinal());
        PROFILE_SERIALIZER.store(profile, output);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ColorSpec)) {
            return false;
        }
        final ColorSpec that = (ColorSpec) obj;
        // Profiles compare null-safely, so two specs without a profile are equal when colour and
        // type match; a null obj fails instanceof and yields false.
        return color.equals(that.color) && profileType == that.profileType &&
               (profile == null ? that.profile == null : profile.equals(that.profile));
    }

    @Override
    public int hashCode() {
        // Leaves the profile out, which still keeps equal specs on equal hashes.
        return 31 * color.hashCode() + profileType.hashCode();
    }

    @Override
    public String toString() {
        // With no profile only the colour prints, so the profile type is shown only when a profile
        // is set.
        return profile == null ? color.toString() : color + "," + profileType + "," + profile;
    }
}
