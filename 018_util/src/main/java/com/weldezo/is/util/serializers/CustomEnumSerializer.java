/*
 * Serializes values of a fixed set as a 4-byte int equal to each value's position in the set given
 * at creation, not its declared ordinal. Both factories build an Object array indexed by position.
 * The constructor inverts that array into a value-to-position map. load indexes the array and
 * store looks up the map, so writer and reader must agree on one ordering.
 */
package com.weldezo.is.util.serializers;

import com.weldezo.is.util.collections.NullSafeMap;
import com.weldezo.is.util.collections.NullSafeMapDecorator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

/**
 * Serializer to serialize/deserialize collection of Enumeration constants based on their 
 * respective ordinals in the collection rather than on their respective 'natural' ordinals 
 * generated in enum declaration
 */
public class CustomEnumSerializer<T> implements Serializer<T> {

    /**
     * DataOutput.writeInt always writes 4 bytes, so every stored value has this fixed length.
     */
    private static final int INT_LENGTH = 4;
    
    private final @NotNull Object[] values;
    private final @NotNull NullSafeMap<T, Integer> keys;

    @NotNull
    public static <T> CustomEnumSerializer<T> create(@NotNull T[] values) {
        // Copying the array stops later changes to the caller's array from shifting positions;
        // position i in values becomes code i.
        return new CustomEnumSerializer<T>(Arrays.copyOf(values, values.length));
    }

    @NotNull
    public static <T extends com.weldezo.is.util.Enum> CustomEnumSerializer<T> create(@NotNull Collection<T> values) {
        Object[] arr = new Object[values.size()];
        for (@SuppressWarnings("unchecked") T value : values) {
            // Each ordinal must lie in 0..size-1 or the array store throws; a collection of size 3
            // needs ordinals 0, 1 and 2.
            int i = value.ordinal();
            arr[i] = value;
        }
        for (int i=0; i<arr.length; i++) {
            assert arr[i] != null : "missing value for ordinal: " + i + "in: " + values;            
        }
        return new CustomEnumSerializer<T>(arr);
    }

    @NotNull
    public T load(@NotNull DataInput in) throws IOException {
        final int ordinal = in.readInt();
        // A stored code outside the array range throws ArrayIndexOutOfBoundsException rather than
        // returning null.
        @SuppressWarnings("unchecked") final T value = (T) values[ordinal];
        return value;
    }

    public void store(@NotNull T value, @NotNull DataOutput out) throws IOException {
        final int ordinal = keys.get(value);
        out.writeInt(ordinal);
    }

    public int dataLength() {
        return INT_LENGTH;
    }
    
    private CustomEnumSerializer(@NotNull Object[] values) {
        this.values = values;
        keys = NullSafeMapDecorator.nullSafeMapDecorator(new HashMap<T, Integer>(values.length));
        // If the same value appears twice, the later put wins, so store writes the higher
        // position.
        for (int i=0; i<values.length; i++) {
            @SuppressWarnings("unchecked") final T enumValue = (T) values[i];
            keys.put(enumValue, i);
        }
    }

}
