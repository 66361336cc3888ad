/*
 * Holds an immutable list of path names. Arrays are copied on the way in and on the way out, so no
 * caller shares the stored array. Equality and hash use the array contents. SERIALIZER writes the
 * count and then each name with writeUTF.
 */
package com.weldezo.is.sleng;

import com.weldezo.is.util.serializers.Serializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * Names of clipping paths stored in an image.
 */
public final class NamedPaths implements Serializable {

    @NotNull
    private final String[] names;

    /**
     * The name count, then each name.
     */
    private static final Serializer<NamedPaths> SERIALIZER = new Serializer<NamedPaths>() {
        @Override
        @NotNull
        public NamedPaths load(@NotNull DataInput in) throws IOException {
            // The array is sized from the stored count. A negative count throws
            // NegativeArraySizeException.
            final String[] names = new String[in.readInt()];
            for (int i = 0; i < names.length; ++i) {
                names[i] = in.readUTF();
            }
            return new NamedPaths(names);
        }

        @Override
        public void store(@NotNull NamedPaths value, @NotNull DataOutput out) throws IOException {
            out.writeInt(value.names.length);
            for (String name : value.names) {
                // writeUTF throws UTFDataFormatException when a name's encoded form is longer than
                // 65535 bytes.
                out.writeUTF(name);
            }
        }

        @Override
        public int dataLength() throws UnsupportedOperationException {
            // Each name's encoded length varies, so no fixed record length exists.
            throw new UnsupportedOperationException("the length of serialized path names varies");
        }
    };

    @NotNull
    public static Serializer<NamedPaths> namedPathsSerializer() {
        return SERIALIZER;
    }

    @NotNull
    public static NamedPaths namedPaths(@NotNull String... names) {
        // The clone means a later change to the caller's varargs array cannot alter this value.
        return new NamedPaths(names.clone());
    }

    @NotNull
    public String[] toArray() {
        return names.clone();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof NamedPaths && Arrays.equals(names, ((NamedPaths) obj).names);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(names);
    }

    @Override
    public String toString() {
        return Arrays.toString(names);
    }

    private NamedPaths(@NotNull String[] names) {
        // Stores the array without copying it. Both callers pass an array nothing else holds:
        // load's new array and the clone in namedPaths.
        this.names = names;
    }
}
