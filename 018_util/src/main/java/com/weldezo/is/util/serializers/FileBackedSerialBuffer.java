package com.weldezo.is.util.serializers;

import com.weldezo.is.util.io.RandomAccessFilePool;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.jetbrains.annotations.NotNull;

/**
 * A file of records appended one after another, each its length and its bytes; a record is read
 * back by the offset append gave. The file is reached through the pool, one user at a time.
 */
public class FileBackedSerialBuffer {

    @NotNull
    private final File file;
    @NotNull
    private final RandomAccessFilePool pool;

    public FileBackedSerialBuffer(@NotNull File file, @NotNull RandomAccessFilePool pool) {
        this.file = file;
        this.pool = pool;
    }

    /**
     * @return the offset of the record
     */
    public long append(@NotNull byte[] data) throws IOException {
        RandomAccessFile access = pool.open(file);
        try {
            long offset = access.length();
            access.seek(offset);
            access.writeInt(data.length);
            access.write(data);
            return offset;
        } finally {
            access.close();
        }
    }

    @NotNull
    public byte[] read(long offset) throws IOException {
        RandomAccessFile access = pool.open(file);
        try {
            access.seek(offset);
            byte[] result = new byte[access.readInt()];
            access.readFully(result);
            return result;
        } finally {
            access.close();
        }
    }

    /**
     * The offset of the record after the one at offset (the length of the file after the last one).
     */
    public long next(long offset) throws IOException {
        RandomAccessFile access = pool.open(file);
        try {
            access.seek(offset);
            return offset + 4 + access.readInt();
        } finally {
            access.close();
        }
    }

    public long length() throws IOException {
        RandomAccessFile access = pool.open(file);
        try {
            return access.length();
        } finally {
            access.close();
        }
    }

    public void clear() throws IOException {
        RandomAccessFile access = pool.open(file);
        try {
            access.setLength(0);
        } finally {
            access.close();
        }
    }
}
