/*
 * Keeps an optional ICC profile path for each ColorSpaceEnum constant, in an array indexed by
 * ordinal. A Builder fills its own array through set and gives each product a clone, so a set made
 * earlier is not changed by later set calls. Read and write handle every slot in ordinal order,
 * each as a nullable string. The stream therefore holds one entry per model and depends on the
 * enum keeping its order.
 */
package com.weldezo.is.sleng;

import com.weldezo.is.util.Factory;
import com.weldezo.is.util.Writable;
import com.weldezo.is.util.serializers.Serializer;
import com.weldezo.is.util.serializers.Serializers;
import com.weldezo.is.util.serializers.StringSerializer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One ICC profile path, or none, per colour model.
 */
public class ColorProfileSet implements Writable, Serializable {

    /**
     * The nullable wrapper lets a model without a profile be written, and read back, as null.
     */
    private static final Serializer<String> PROFILE_SERIALIZER =
            Serializers.nullableSerializer(StringSerializer.stringSerializer());

    /**
     * Indexed by ColorSpaceEnum ordinal.
     */
    @NotNull
    private final String[] profiles;

    public static class Builder implements Factory<ColorProfileSet> {

        /**
         * Sized to the number of models, so every model has a slot, and each slot stays null until
         * set.
         */
        private final String[] profiles = new String[ColorSpaceEnum.values().length];

        @NotNull
        public Builder set(@NotNull ColorSpaceEnum colorSpace, @Nullable String profile) {
            // Setting the same model again overwrites its slot, and passing null clears it.
            profiles[colorSpace.ordinal()] = profile;
            return this;
        }

        @Override
        @NotNull
        public ColorProfileSet getProduct() {
            return new ColorProfileSet(profiles.clone());
        }
    }

    @Nullable
    public String get(@NotNull ColorSpaceEnum colorSpace) {
        return profiles[colorSpace.ordinal()];
    }

    /**
     * The nullable profile of each colour model in ordinal order.
     */
    @NotNull
    public static ColorProfileSet read(@NotNull DataInputStream input) throws IOException {
        final String[] profiles = new String[ColorSpaceEnum.values().length];
        // Reads exactly as many entries as there are models now. A stream written with a different
        // number of models would be read out of step.
        for (int i = 0; i < profiles.length; ++i) {
            profiles[i] = PROFILE_SERIALIZER.load(input);
        }
        return new ColorProfileSet(profiles);
    }

    @Override
    public void write(@NotNull DataOutputStream output) throws IOException {
        for (String profile : profiles) {
            PROFILE_SERIALIZER.store(profile, output);
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Arrays.equals compares the sets slot by slot, and two nulls count as equal.
        return obj instanceof ColorProfileSet && Arrays.equals(profiles, ((ColorProfileSet) obj).profiles);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(profiles);
    }

    /**
     * The models that have a profile, e.g. {CMYK=coated.icc}.
     */
    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder("{");
        for (ColorSpaceEnum model : ColorSpaceEnum.values()) {
            if (profiles[model.ordinal()] != null) {
                // After "{" the length is 1, so the first model with a profile gets no comma and
                // each later one is preceded by one.
                result.append(result.length() > 1 ? "," : "").append(model).append('=').append(profiles[model.ordinal()]);
            }
        }
        return result.append('}').toString();
    }

    /**
     * Keeps the array it is given without copying it. The Builder passes a clone and read passes a
     * new array.
     */
    private ColorProfileSet(@NotNull String[] profiles) {
        this.profiles = profiles;
    }
}
