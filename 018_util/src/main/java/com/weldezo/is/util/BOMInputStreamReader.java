package com.weldezo.is.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;
import org.jetbrains.annotations.NotNull;

/**
 * Reads text that may start with a byte order mark: the mark is skipped and names the charset,
 * otherwise the given charset is used. The stream is first read on the first read call.
 */
public class BOMInputStreamReader extends Reader {

    @NotNull
    private final BOMInputStream in;
    @NotNull
    private final String charsetName;
    private Reader reader;

    public BOMInputStreamReader(@NotNull InputStream in, @NotNull String charsetName) {
        this.in = new BOMInputStream(in, ByteOrderMark.UTF_8, ByteOrderMark.UTF_16LE, ByteOrderMark.UTF_16BE);
        this.charsetName = charsetName;
    }

    @Override
    public int read(@NotNull char[] buffer, int offset, int length) throws IOException {
        if (reader == null) {
            final String bomCharset = in.getBOMCharsetName();
            reader = new InputStreamReader(in, bomCharset != null ? bomCharset : charsetName);
        }
        return reader.read(buffer, offset, length);
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
