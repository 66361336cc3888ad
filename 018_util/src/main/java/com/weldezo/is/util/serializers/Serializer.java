package com.weldezo.is.util.serializers;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Binary form of a value, as DataOutput writes it.
 */
public interface Serializer<T> {

    T load(DataInput in) throws IOException;

    void store(T value, DataOutput out) throws IOException;

    /**
     * The fixed length of every record, in bytes.
     *
     * @throws UnsupportedOperationException when records differ in length
     */
    int dataLength() throws UnsupportedOperationException;
}
