package com.weldezo.is.util.text;

import java.io.IOException;
import java.io.Reader;

import org.jetbrains.annotations.NotNull;

/**
 * Static helpers for single-character lookahead over a Reader. Every peek uses mark(2) and
 * reset(), so the reader must support mark/reset. Nothing consumed is ever put back except the one
 * character just read.
 */
public final class Scanner {

    public static final int EOF = -1;

    private Scanner() {
    }

    /**
     * Returns the next character without consuming it, or EOF. At EOF nothing was consumed, so
     * reset is skipped.
     */
    public static int nextChar(@NotNull Reader in) throws IOException {
        in.mark(2);
        int c = in.read();
        if (c != EOF) {
            in.reset();
        }
        return c;
    }

    public static boolean checkOne(@NotNull Reader in, @NotNull boolean[] charSet, boolean outsideRangeReturn) throws IOException {
        in.mark(2);
        int c = in.read();
        if (c != EOF) {
            in.reset();
        }
        // Characters at or beyond charSet.length take outsideRangeReturn. EOF always gives false
        // and is never used as an index.
        return c != EOF && (c < charSet.length ? charSet[c] : outsideRangeReturn);
    }

    public static boolean checkOne(@NotNull Reader in, char expected) throws IOException {
        in.mark(2);
        int c = in.read();
        if (c != EOF) {
            in.reset();
        }
        // At EOF c is -1, which never equals a char, so the result is false.
        return expected == c;
    }

    /*
    * Skips next char in the reader if it equals 'expected', otherwise throws a parse exception
    *
    * @param expected character that we expect to read
    * @return the char following the skipped one (not consumed), or EOF
    * @throws IOException in case there is an exception at the I/O level (i.e. reader has been closed)
    * @throws ParsingException in case character read from the reader is not what was
    * expected
    */
    public static int skipOne(@NotNull Reader in, char expected) throws IOException, ParsingException {
        in.mark(2);
        int c = in.read();
        if (c == expected) {
            // A second mark is set after the expected character was consumed, so reset returns to
            // just past it and the following character is only peeked.
            in.mark(2);
            c = in.read();
            in.reset();

            return c;
        }

        if (c != EOF) {
            in.reset();
        }

        ParsingException e = new ParsingException(1, "", null);
        // Control characters, characters from 0x100 up and EOF are reported in hex. For example, a
        // tab gives "0x9" and EOF (-1) gives "0xffffffff".
        if (c < 0x020 || c >= 0x100) {
            e.setProperty("value", "0x" + Integer.toHexString(c));
        } else {
            e.setProperty("value", "'" + (char) c + "'");
        }
        throw e;
    }

    public static void skipOne(@NotNull Reader in, @NotNull String sequence) throws IOException, ParsingException {
        // Characters are checked one by one. On a mismatch, the earlier characters of the sequence
        // stay consumed.
        for (int i = 0; i < sequence.length(); i++) {
            skipOne(in, sequence.charAt(i));
        }
    }

    /*
     * Reads next char from the reader and returns it if it is in 'expected', otherwise throws a parse exception
     *
     * @param expected set of allowed characters
     * @param skipOutsideRange whether a character outside the range of 'expected' is allowed;
     * false means that an exception is thrown
     * @return the char read
     * @throws IOException in case there is an exception at the I/O level (i.e. reader has been closed)
     * @throws ParsingException in case character read from the reader is not what was
     * expected
     */
    public static char skipOne(@NotNull Reader in, @NotNull boolean[] expected, boolean skipOutsideRange) throws IOException, ParsingException {
        // No mark is set here, so on failure the offending character has already been consumed.
        int c = in.read();
        if (c != EOF && (c < expected.length ? expected[c] : skipOutsideRange)) {
            return (char) c;
        }

        ParsingException e = new ParsingException(1, "", null);
        if (c < 0x020 || c >= 0x100) {
            e.setProperty("value", "0x" + Integer.toHexString(c));
        } else {
            e.setProperty("value", "'" + (char) c + "'");
        }
        throw e;
    }


    /*
     * Skips chars in the stream that equal to 'allowed' char.
     *
     * @param allowed char to skip.
     * @return the next char left in the reader (not consumed), or EOF.
     * @throws IOException
     */
    public static int skip(@NotNull Reader in, char allowed) throws IOException {
        return skipWhile(in, allowed);
    }

    public static int skipWhile(@NotNull Reader in, char allowed) throws IOException {
        int c;

        in.mark(2);
        // The mark is moved before each read, so reset puts back only the first character that did
        // not match. EOF never equals a char, so the loop ends there.
        while ((c = in.read()) == allowed) {
            in.mark(2);
        }

        // put back the first char that was not skipped
        if (c != EOF) {
            in.reset();
        }
        return c;
    }

    public static int skipUntil(@NotNull Reader in, char barrier) throws IOException {
        int c;

        in.mark(2);
        // Stops before the barrier without consuming it. The barrier is returned, or EOF if it
        // never appears.
        while ((c = in.read()) != EOF && c != barrier) {
            in.mark(2);
        }

        if (c != EOF) {
            in.reset();
        }
        return c;
    }

    public static int skipWhile(@NotNull Reader in, @NotNull boolean[] charsToSkip, boolean skipOutSideRange) throws IOException {
        int c;

        in.mark(2);
        while ((c = in.read()) != EOF && (c < charsToSkip.length ? charsToSkip[c] : skipOutSideRange)) {
            in.mark(2);
        }

        if (c != EOF) {
            in.reset();
        }
        return c;
    }

    public static int skipUntil(@NotNull Reader in, @NotNull boolean[] charsToSkip, boolean skipOutSideRange) throws IOException {
        int c;

        in.mark(2);
        // Stops at the first character in the set, or at the first character outside the table
        // when skipOutSideRange is true.
        while ((c = in.read()) != EOF && (c < charsToSkip.length ? !charsToSkip[c] : !skipOutSideRange)) {
            in.mark(2);
        }

        if (c != EOF) {
            in.reset();
        }
        return c;
    }

    /*
     * Reads next char from the reader and puts it into the buffer.
     * If EOF is encountered, an exception is thrown
     *
     * @param buffer buffer to store collected char.
     * @return char value of collected char
     * @throws IOException
     *
     */
    public static int collectOne(@NotNull Reader in, @NotNull StringBuilder buffer) throws IOException {
        // Unlike the other readers here, EOF is an error rather than a return value.
        int c = in.read();
        if (c != EOF) {
            buffer.append((char) c);
        } else {
            throw new IOException("Attempt to read past end of file");
        }
        return c;
    }

    /*
     * Reads all remaining chars from the reader and puts them into the buffer
     *
     * @param buffer buffer to store collected chars.
     * @throws IOException
     */
    public static void collectAll(@NotNull Reader in, @NotNull StringBuilder buffer) throws IOException {
        int code;

        // Consumes the reader to its end with no lookahead, so no mark is needed.
        while ((code = in.read()) != EOF) {
            buffer.append((char) code);
        }
    }

    /*
    * Collects all consecutive characters that are in the 'charSet' and puts them into the 'buffer'. Parameter
    * 'collectOutSideRange' specifies whether values outside of range (0, charSet.length) need to be collected or not
    *
    * @param buffer buffer to store collected char.
    * @return the first char not collected (not consumed), or EOF
    * @throws IOException
    */
    public static int collectWhile(@NotNull Reader in, @NotNull StringBuilder buffer, @NotNull boolean[] charSet, boolean collectOutSideRange) throws IOException {
        int c;

        in.mark(2);
        while ((c = in.read()) != EOF && (c < charSet.length ? charSet[c] : collectOutSideRange)) {
            buffer.append((char) c);
            in.mark(2);
        }

        if (c != EOF) {
            in.reset();
        }
        return c;
    }

    /*
    * Collects all consecutive characters that are NOT in the 'charSet' and puts them into the 'buffer'. Parameter
    * 'collectOutSideRange' specifies whether values outside of range (0, charSet.length) need to be collected or not
    *
    * @param buffer buffer to store collected char.
    * @return the first char not collected (not consumed), or EOF
    * @throws IOException
    */
    public static int collectUntil(@NotNull Reader in, @NotNull StringBuilder buffer, @NotNull boolean[] charSet, boolean collectOutSideRange) throws IOException {
        int c;

        in.mark(2);
        while ((c = in.read()) != EOF && (c < charSet.length ? !charSet[c] : collectOutSideRange)) {
            buffer.append((char) c);
            in.mark(2);
        }

        if (c != EOF) {
            in.reset();
        }
        return c;
    }

    /*
     * Collects all consecutive characters until the delimiter.
     *
     * @param buffer buffer to store collected char.
     * @return the delimiter (not consumed), or EOF
     * @throws IOException
     */
    public static int collect(@NotNull Reader in, @NotNull StringBuilder buffer, char delimiter) throws IOException {
        return collectUntil(in, buffer, delimiter);
    }

    /*
     * Collects all consecutive characters until the delimiter.
     *
     * @param buffer buffer to store collected char.
     * @return the delimiter (not consumed), or EOF
     * @throws IOException
     */
    public static int collectUntil(@NotNull Reader in, @NotNull StringBuilder buffer, char delimiter) throws IOException {
        int c;

        in.mark(2);
        while ((c = in.read()) != EOF && c != delimiter) {
            buffer.append((char) c);
            in.mark(2);
        }

        if (c != EOF) {
            in.reset();
        }
        return c;
    }

    /*
     * Marks all characters that occur in the string parameter 'chars'
     *
     * @param chars specifies characters to mark.
     */
    public static void setChars(@NotNull boolean[] charSet, @NotNull String chars, boolean value) {
        for (int i = 0; i < chars.length(); i++) {
            // Each character is used as an index. A character at or beyond charSet.length throws
            // ArrayIndexOutOfBoundsException.
            charSet[chars.charAt(i)] = value;
        }
    }

    /*
     * Marks all characters in the given range
     */
    public static void setChars(@NotNull boolean[] charSet, char from, char to, boolean value) {
        // The range is inclusive at both ends. The assertion is checked only when assertions are
        // enabled.
        assert from <= to && from >= 0 && to < charSet.length;

        // An int counter is used so that to == 0xffff cannot wrap around and loop forever.
        for (int i = from; i <= to; i++) {
            charSet[(char) i] = value;
        }
    }

    public static void setChars(@NotNull boolean[] charSet, @NotNull boolean[] mask, boolean value) {
        assert charSet.length == mask.length;

        for (int i = 0; i < mask.length; i++) {
            if (mask[i]) {
                charSet[i] = value;
            }
        }
    }

    /**
     * The table covers 0x00 to 0xff. Characters above that are governed by the caller's
     * collectOutsideRange.
     */
    private static final boolean[] BRACES = new boolean[0x100];

    static {
        Scanner.setChars(BRACES, "(){}", true);
    }

    /**
     * Appends the whole bracketed group, braces included, and consumes it. For example, "(a{b})c"
     * appends "(a{b})" and leaves 'c' unread. Nested groups are matched by recursion.
     */
    public static void collectWithBraces(@NotNull Reader reader, @NotNull StringBuilder buffer, boolean collectOutsideRange) throws IOException, ParsingException {
        int openingBrace = Scanner.collectOne(reader, buffer);
        int closingBrace;
        if (openingBrace == '(') {
            closingBrace = ')';
        } else if (openingBrace == '{') {
            closingBrace = '}';
        } else {
            // The first character has already been consumed and appended even when it is not an
            // opening brace.
            throw new ParsingException(1, String.valueOf((char) openingBrace), null);
        }

        // nested braces are collected recursively
        int c = Scanner.collectUntil(reader, buffer, BRACES, collectOutsideRange);
        while (c == '(' || c == '{') {
            Scanner.collectWithBraces(reader, buffer, collectOutsideRange);

            c = Scanner.collectUntil(reader, buffer, BRACES, collectOutsideRange);
        }

        // A closing brace of the other kind, or EOF, ends the group without a match.
        if (c == closingBrace) {
            Scanner.collectOne(reader, buffer);
        } else {
            throw new ParsingException(0, "Unbalanced braces in the value", null);
        }
    }

}
