/*
 * Stores a ColorSpace as its colour model and then its profile path, each through a nullable
 * wrapper so either may be null, and loads them back in that order.
 */
package com.weldezo.is.sleng;

import com.weldezo.is.util.serializers.Serializer;
import com.weldezo.is.util.serializers.Serializers;
import com.weldezo.is.util.serializers.StringSerializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * A colour space as its nullable colour model, then its nullable profile path.
 */
public class ColorSpaceSerializer implements Serializer<ColorSpace> {

    /**
     * Built from the shared Serializers helpers; load and store must use the same pair in the same
     * order, or the profile bytes would be read as a model.
     */
    private static final Serializer<ColorSpaceEnum> MODEL_SERIALIZER =
            Serializers.nullableSerializer(Serializers.enumSerializer(ColorSpaceEnum.class));
    private static final Serializer<String> PROFILE_SERIALIZER =
            Serializers.nullableSerializer(StringSerializer.stringSerializer());

    @Override
    @NotNull
    public ColorSpace load(@NotNull DataInput in) throws IOException {
        // The model goes into a local first so it is consumed before the profile, matching store.
        final ColorSpaceEnum colorModel = MODEL_SERIALIZER.load(in);
        return new ColorSpace(colorModel, PROFILE_SERIALIZER.load(in));
    }

    @Override
    public void store(@NotNull ColorSpace value, @NotNull DataOutput out) throws IOException {
        MODEL_SERIALIZER.store(value.colorModel, out);
        PROFILE_SERIALIZER.store(value.profile, out);
    }

    @Override
    public int dataLength() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("the length of a serialized color space varies");
    }
}
