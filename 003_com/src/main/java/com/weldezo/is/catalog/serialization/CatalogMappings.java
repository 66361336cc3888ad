/*
 * Provides one shared pair of serializers that store a catalog's attributes and a catalog record
 * with Java object serialization. Each value is framed as a 4-byte length followed by the
 * serialized bytes, so a reader knows exactly how much to consume. Both serializers are stateless
 * instances of one private class and differ only in the type they cast to on load.
 */
package com.weldezo.is.catalog.serialization;

import com.weldezo.is.catalog.CatalogAttributes;
import com.weldezo.is.catalog.CatalogRecord;
import com.weldezo.is.util.serializers.Serializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * The binary forms of catalogs and records in the compiled-catalog store: Java serialization of
 * the beans (CatalogAttributesBean, CatalogRecord), written as a length and the bytes. A record's
 * catalog is not written.
 */
public class CatalogMappings {

    private static final CatalogMappings INSTANCE = new CatalogMappings();

    private final Serializer<CatalogAttributes> catalogSerializer = new JavaSerializer<CatalogAttributes>(CatalogAttributes.class);
    private final Serializer<CatalogRecord> recordSerializer = new JavaSerializer<CatalogRecord>(CatalogRecord.class);

    @NotNull
    public static CatalogMappings catalogMappings() {
        return INSTANCE;
    }

    /**
     * Loads a CatalogAttributesBean.
     */
    @NotNull
    public Serializer<CatalogAttributes> catalogSerializer() {
        return catalogSerializer;
    }

    @NotNull
    public Serializer<CatalogRecord> recordSerializer() {
        return recordSerializer;
    }

    private CatalogMappings() {
    }

    private static final class JavaSerializer<T> implements Serializer<T> {
        @NotNull
        private final Class<T> type;

        private JavaSerializer(@NotNull Class<T> type) {
            this.type = type;
        }

        @Override
        @NotNull
        public T load(@NotNull DataInput in) throws IOException {
            // Reads the length prefix that store writes, then exactly that many bytes; readFully
            // throws EOFException when the input ends sooner.
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            ObjectInputStream objects = new ObjectInputStream(new ByteArrayInputStream(data));
            try {
                // The cast throws ClassCastException when the stream holds another type; a missing
                // class is rethrown as IOException, so callers handle one exception type.
                return type.cast(objects.readObject());
            } catch (ClassNotFoundException e) {
                throw new IOException(e);
            } finally {
                objects.close();
            }
        }

        @Override
        public void store(@NotNull T value, @NotNull DataOutput out) throws IOException {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            ObjectOutputStream objects = new ObjectOutputStream(buffer);
            // The value must implement Serializable, or this cast throws ClassCastException.
            objects.writeObject((Serializable) value);
            // Closing flushes the object stream into the buffer; without it, the size read next
            // could miss buffered bytes.
            objects.close();
            // For a 300-byte serialized form, this writes 300 as an int and then the bytes, 304
            // bytes in all.
            out.writeInt(buffer.size());
            out.write(buffer.toByteArray());
        }

        @Override
        public int dataLength() throws UnsupportedOperationException {
            // The serialized size depends on the value, so callers that need a fixed size get an
            // exception.
            throw new UnsupportedOperationException("the length of a serialized " + type.getSimpleName() + " varies");
        }
    }
}
