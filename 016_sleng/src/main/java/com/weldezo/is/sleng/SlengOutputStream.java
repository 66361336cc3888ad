/*
 * Wraps an OutputStream in a DataOutputStream and writes operands to it in call order, big-endian
 * as DataOutputStream defines. On top of the DataOutput writes it adds length-prefixed byte
 * arrays, enum ordinals, Writable values and Serializer values, all to the same stream. Each
 * method catches IOException and throws what Scaffold.error returns, so callers can write operand
 * sequences without try blocks.
 */
package com.weldezo.is.sleng;

import com.weldezo.is.util.Writable;
import com.weldezo.is.util.serializers.Serializer;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

import static com.weldezo.is.util.error.Scaffold.error;

/**
 * The DataOutput that SLENG byte code is written through. Code is written to memory, so an
 * IOException is not expected: it becomes an AssertionError and no method declares it.
 * SlengCodeInterpreter reads every operand back in the same format.
 */
public class SlengOutputStream implements DataOutput {

    private final DataOutputStream out;

    public SlengOutputStream(@NotNull final OutputStream out) {
        // Every write goes through this one DataOutputStream, so the bytes reach the wrapped
        // stream in exactly the order the methods are called.
        this.out = new DataOutputStream(out);
    }

    /**
     * An int length, then the bytes.
     */
    public void writeByteArray(@NotNull final byte[] bytes) {
        // For example, a 3-byte array produces 0, 0, 0, 3 followed by the 3 bytes, 7 bytes in all.
        // An empty array produces only the four zero length bytes.
        writeInt(bytes.length);
        write(bytes);
    }

    /**
     * The ordinal, as an int.
     */
    public void writeEnum(@NotNull final Enum<?> value) {
        // Because only the ordinal is stored, reordering or inserting enum constants changes the
        // meaning of code already written.
        writeInt(value.ordinal());
    }

    public void write(@NotNull final Writable value) {
        try {
            // The Writable writes straight to the inner stream, so its bytes sit between the
            // neighbouring operands with no length prefix.
            value.write(out);
        } catch (IOException e) {
            throw error(e);
        }
    }

    public <T> void write(final T value, @NotNull final Serializer<T> serializer) {
        try {
            // The serializer decides the format, and the reader must use a matching serializer.
            serializer.store(value, out);
        } catch (IOException e) {
            throw error(e);
        }
    }

    @Override
    public void write(final int b) {
        try {
            out.write(b);
        } catch (IOException e) {
            throw error(e);
        }
    }

    @Override
    public void write(@NotNull final byte[] b) {
        // The whole array is written with no length prefix, unlike writeByteArray.
        write(b, 0, b.length);
    }

    @Override
    public void write(@NotNull final byte[] b, final int off, final int len) {
        try {
            out.write(b, off, len);
        } catch (IOException e) {
            throw error(e);
        }
    }

    @Override
    public void writeBoolean(final boolean v) {
        try {
            out.writeBoolean(v);
        } catch (IOException e) {
            throw error(e);
        }
    }

    @Override
    public void writeByte(final int v) {
        try {
            out.writeByte(v);
        } catch (IOException e) {
            throw error(e);
        }
    }

    @Override
    public void writeShort(final int v) {
        try {
            out.writeShort(v);
        } catch (IOException e) {
            throw error(e);
        }
    }

    @Override
    public void writeChar(final int v) {
        try {
            out.writeChar(v);
        } catch (IOException e) {
            throw error(e);
        }
    }

    @Override
    public void writeInt(final int v) {
        try {
            out.writeInt(v);
        } catch (IOException e) {
            throw error(e);
        }
    }

    @Override
    public void writeLong(final long v) {
        try {
            out.writeLong(v);
        } catch (IOException e) {
            throw error(e);
        }
    }

    @Override
    public void writeFloat(final float v) {
        try {
            out.writeFloat(v);
        } catch (IOException e) {
            throw error(e);
        }
    }

    @Override
    public void writeDouble(final double v) {
        try {
            out.writeDouble(v);
        } catch (IOException e) {
            throw error(e);
        }
    }

    @Override
    public void writeBytes(@NotNull final String s) {
        try {
            // As DataOutputStream defines, only the low byte of each char is written.
            out.writeBytes(s);
        } catch (IOException e) {
            throw error(e);
        }
    }

    @Override
    public void writeChars(@NotNull final String s) {
        try {
            // Two bytes are written for each char.
            out.writeChars(s);
        } catch (IOException e) {
            throw error(e);
        }
    }

    @Override
    public void writeUTF(@NotNull final String s) {
        try {
            // Modified UTF-8 with a two-byte length is used. A string that encodes to more than
            // 65535 bytes throws UTFDataFormatException, which becomes the error below.
            out.writeUTF(s);
        } catch (IOException e) {
            throw error(e);
        }
    }

    public void flush() {
        try {
            out.flush();
        } catch (IOException e) {
            throw error(e);
        }
    }

    public void close() {
        try {
            // DataOutputStream closes the wrapped stream as well.
            out.close();
        } catch (IOException e) {
            throw error(e);
        }
    }
}
