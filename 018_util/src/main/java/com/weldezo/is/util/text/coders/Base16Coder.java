/*
 * Converts between byte arrays and their base-16 text through the Base16OutputStream and
 * Base16InputStream wrappers, with in-memory buffers at both ends. encode writes each byte through
 * the encoding stream and then reads the collected text; decode feeds the text's bytes through the
 * decoding stream and copies out what it yields until it reports end of input.
 */
package com.weldezo.is.util.text.coders;

import com.weldezo.is.util.Base16InputStream;
import com.weldezo.is.util.Base16OutputStream;
import com.weldezo.is.util.error.Scaffold;
import com.weldezo.is.util.text.ParsingException;
import com.weldezo.is.util.text.Scanner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

public class Base16Coder {

    private Base16Coder() {
    }

    public static Base16Coder INSTANCE = new Base16Coder();

    @NotNull
    public static Base16Coder base16Coder() {
        return INSTANCE;
    }

    public String encode(byte[] data) {
        try {
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            final OutputStream out = new Base16OutputStream(buffer);
            for (byte b : data) {
                out.write(b);
            }

            // The stream is closed before the buffer is read, and toString turns the collected
            // bytes into text with the platform default charset.
            out.close();
            return buffer.toString();
        } catch (IOException e) {
            throw Scaffold.error(e);
        }
    }

    public byte[] decode(String data) throws ParsingException {
        try {
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // getBytes also uses the platform default charset.
            final InputStream in = new Base16InputStream(new ByteArrayInputStream(data.getBytes()));

            int c = in.read();
            while (c != Scanner.EOF) {
                buffer.write((byte) c);
                c = in.read();
            }

            buffer.close();
            return buffer.toByteArray();
        } catch (IOException e) {
            // Any I/O failure while decoding becomes ParsingException code 4 carrying the whole
            // input text.
            throw new ParsingException(4, data, e);
        }
    }

}
