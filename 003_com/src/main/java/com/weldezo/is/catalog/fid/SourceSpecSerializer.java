/*
 * Writes a SourceSpec to a data stream and reads it back in the same field order: a boolean saying
 * whether a path follows, the path as modified UTF-8 when present, then the time stamp as a long.
 */
package com.weldezo.is.catalog.fid;

import com.weldezo.is.util.serializers.Serializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * A source as a presence flag, its path and its time stamp.
 */
public class SourceSpecSerializer implements Serializer<SourceSpec> {

    public static final SourceSpecSerializer INSTANCE = new SourceSpecSerializer();

    @Override
    @NotNull
    public SourceSpec load(@NotNull DataInput in) throws IOException {
        // The flag has to be read first because it decides whether a UTF string sits before the
        // long, so load and store must keep one order.
        String path = in.readBoolean() ? in.readUTF() : null;
        return new SourceSpec(path, in.readLong());
    }

    @Override
    public void store(@NotNull SourceSpec value, @NotNull DataOutput out) throws IOException {
        out.writeBoolean(value.path != null);
        if (value.path != null) {
            out.writeUTF(value.path);
        }
        out.writeLong(value.timeStamp);
    }

    @Override
    public int dataLength() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("the length of a serialized source varies");
    }

    private SourceSpecSerializer() {
    }
}
