/*
 * Holds shared, stateless serializers for the primitive wrappers, strings, string lists and
 * Location, plus factories for enum and nullable forms. Fixed-size serializers write through
 * DataOutput's big-endian encodings and report that byte count from dataLength, so callers can
 * compute record sizes. The nullable form and the string serializer vary in length and throw from
 * dataLength instead. The wrapper instances are private and reached through accessor methods; the
 * string, string-list and location instances are public constants.
 */
package com.weldezo.is.util.serializers;

import com.weldezo.is.util.Location;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Serializers of primitive wrappers and other common types, in DataOutput's own formats.
 */
public final class Serializers {

    /**
     * Keep this field above STRING_SERIALIZER's user below. Static fields initialize top to
     * bottom, and the list serializer would otherwise receive null as its element serializer.
     */
    public static final Serializer<String> STRING_SERIALIZER = StringSerializer.stringSerializer();

    public static final Serializer<List<String>> STRING_LIST_SERIALIZER =
            ListSerializer.listSerializer(STRING_SERIALIZER, Integer.MAX_VALUE);

    /**
     * x, then y: 16 bytes.
     */
    public static final Serializer<Location> LOCATION_SERIALIZER = new Serializer<Location>() {
        public Location load(@NotNull DataInput in) throws IOException {
            // The first double read becomes x and the second becomes y, matching the order store
            // writes them.
            final double x = in.readDouble();
            return Location.location(x, in.readDouble());
        }

        public void store(@NotNull Location value, @NotNull DataOutput out) throws IOException {
            out.writeDouble(value.x);
            out.writeDouble(value.y);
        }

        public int dataLength() {
            // Two doubles of 8 bytes each.
            return 2 * 8;
        }
    };

    private static final Serializer<Integer> INT_SERIALIZER = new Serializer<Integer>() {
        public Integer load(@NotNull DataInput in) throws IOException {
            return in.readInt();
        }

        public void store(@NotNull Integer value, @NotNull DataOutput out) throws IOException {
            // The Integer is unboxed here, so storing null throws NullPointerException; the same
            // holds for the other wrapper serializers.
            out.writeInt(value);
        }

        public int dataLength() {
            return 4;
        }
    };

    private static final Serializer<Short> SHORT_SERIALIZER = new Serializer<Short>() {
        public Short load(@NotNull DataInput in) throws IOException {
            return in.readShort();
        }

        public void store(@NotNull Short value, @NotNull DataOutput out) throws IOException {
            // writeShort takes an int and writes only its low 16 bits, which hold the whole short.
            out.writeShort(value);
        }

        public int dataLength() {
            return 2;
        }
    };

    private static final Serializer<Byte> BYTE_SERIALIZER = new Serializer<Byte>() {
        public Byte load(@NotNull DataInput in) throws IOException {
            return in.readByte();
        }

        public void store(@NotNull Byte value, @NotNull DataOutput out) throws IOException {
            out.writeByte(value);
        }

        public int dataLength() {
            return 1;
        }
    };

    private static final Serializer<Boolean> BOOLEAN_SERIALIZER = new Serializer<Boolean>() {
        public Boolean load(@NotNull DataInput in) throws IOException {
            // readBoolean treats any nonzero byte as true, while writeBoolean writes 1 or 0.
            return in.readBoolean();
        }

        public void store(@NotNull Boolean value, @NotNull DataOutput out) throws IOException {
            out.writeBoolean(value);
        }

        public int dataLength() {
            return 1;
        }
    };

    private static final Serializer<Float> FLOAT_SERIALIZER = new Serializer<Float>() {
        public Float load(@NotNull DataInput in) throws IOException {
            return in.readFloat();
        }

        public void store(@NotNull Float value, @NotNull DataOutput out) throws IOException {
            out.writeFloat(value);
        }

        public int dataLength() {
            return 4;
        }
    };

    private static final Serializer<Double> DOUBLE_SERIALIZER = new Serializer<Double>() {
        public Double load(@NotNull DataInput in) throws IOException {
            return in.readDouble();
        }

        public void store(@NotNull Double value, @NotNull DataOutput out) throws IOException {
            out.writeDouble(value);
        }

        public int dataLength() {
            return 8;
        }
    };

    @NotNull
    public static Serializer<Integer> intSerializer() {
        return INT_SERIALIZER;
    }

    @NotNull
    public static Serializer<Short> shortSerializer() {
        return SHORT_SERIALIZER;
    }

    @NotNull
    public static Serializer<Byte> byteSerializer() {
        return BYTE_SERIALIZER;
    }

    @NotNull
    public static Serializer<Boolean> booleanSerializer() {
        return BOOLEAN_SERIALIZER;
    }

    @NotNull
    public static Serializer<Float> floatSerializer() {
        return FLOAT_SERIALIZER;
    }

    @NotNull
    public static Serializer<Double> doubleSerializer() {
        return DOUBLE_SERIALIZER;
    }

    @NotNull
    public static <E extends Enum<E>> Serializer<E> enumSerializer(@NotNull Class<E> enumClass) {
        return EnumSerializer.enumSerializer(enumClass);
    }

    /**
     * A boolean that tells whether a value follows, then the value.
     */
    @NotNull
    public static <T> Serializer<T> nullableSerializer(@NotNull final Serializer<T> serializer) {
        return new Serializer<T>() {
            public T load(@NotNull DataInput in) throws IOException {
                // A false flag yields null without touching the inner serializer. Storing null
                // writes just the byte 0; storing "ab" with the string serializer writes 1, then
                // the int 2, then two bytes.
                return in.readBoolean() ? serializer.load(in) : null;
            }

            public void store(T value, @NotNull DataOutput out) throws IOException {
                out.writeBoolean(value != null);
                if (value != null) {
                    serializer.store(value, out);
                }
            }

            public int dataLength() throws UnsupportedOperationException {
                // A record takes 1 byte for null and 1 plus the inner length otherwise, so even a
                // fixed-size inner serializer gives no single length.
                throw new UnsupportedOperationException("the length of a nullable value varies");
            }
        };
    }

    private Serializers() {
    }
}
