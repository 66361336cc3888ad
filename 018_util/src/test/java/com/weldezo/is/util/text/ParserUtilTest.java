/*
 * Checks ParserUtil parsers and filters on sample inputs, then the error code that each kind of
 * bad input gives. It also checks how a PropertiesAccess reports a missing or an unparsable
 * parameter through ParameterException codes.
 */
package com.weldezo.is.util.text;

import com.weldezo.is.util.text.access.PropertiesAccess;
import com.weldezo.is.util.text.parsers.IntegerParser;
import com.weldezo.is.util.text.parsers.StringParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class ParserUtilTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void parsesParameterValues() throws Exception {
        assertEquals(Integer.valueOf(12), ParserUtil.trimFilter(IntegerParser.integerParser(2, 256)).parse(" 12 "));
        assertEquals(Long.valueOf(5), ParserUtil.blankFilter(ParserUtil.longParser(), 5L).parse(" "));
        assertEquals(TimeUnit.SECONDS, ParserUtil.enumParser(TimeUnit.class).parse("seconds"));
        // With true, digits pick the constant by ordinal: 4 is MINUTES, which follows NANOSECONDS,
        // MICROSECONDS, MILLISECONDS and SECONDS.
        assertEquals(TimeUnit.MINUTES, ParserUtil.enumParser(TimeUnit.class, true).parse("4"));
        // Splits at commas and trims each part, keeping the space inside "a b".
        assertEquals(Arrays.asList("a b", "c"), ParserUtil.stringListParser().parse("a b , c"));
        // The text is URL-decoded before the quote filter sees it, with each %22 becoming a quote
        // and + becoming a space. The quote filter then strips only the outermost pair, leaving
        // "x" y.
        assertEquals("\"x\" y", ParserUtil.urlDecodeFilter(ParserUtil.quoteFilter(StringParser.stringParser())).parse("%22%22x%22+y%22"));
        // The dash is removed before upper-casing; upper-casing the input first would leave no
        // lower-case letters for [^a-z] to keep.
        assertEquals("AB", ParserUtil.upperCaseFilter(ParserUtil.replaceFilter(StringParser.stringParser(), "[^a-z]", "")).parse("a-b"));
    }

    @Test
    public void errorCodes() throws Exception {
        // Code 4 comes from a malformed number, a string failing the pattern and a cut-off
        // %-escape. Code 6 comes from a value out of range or too long, and code 3 from an unknown
        // enum name.
        assertCode(4, ParserUtil.intParser(), "1x");
        assertCode(6, IntegerParser.integerParser(2, 256), "257");
        assertCode(6, ParserUtil.doubleParserPositive(), "0");
        assertCode(3, ParserUtil.enumParser(TimeUnit.class), "4");
        assertCode(6, ParserUtil.maxLengthFilter(StringParser.stringParser(), 2), "abc");
        assertCode(4, ParserUtil.validateFilter(StringParser.stringParser(), "[a-z]+"), "a1");
        assertCode(4, ParserUtil.urlDecodeFilter(StringParser.stringParser()), "%2");

        final File file = folder.newFile();
        final OutputStream out = new FileOutputStream(file);
        out.write("size=big\n".getBytes("ISO-8859-1"));
        out.close();
        final ParamAccess params = new PropertiesAccess(file.getPath());
        assertEquals(9, params.getAsInt("count", 9));
        try {
            params.getAsInt("count");
            fail();
        } catch (ParameterException e) {
            assertEquals(0, e.getCode());
        }
        try {
            // A value that is present but unparsable gives code 3, with the parser's
            // ParsingException (code 4) as its cause.
            params.getAsInt("size");
            fail();
        } catch (ParameterException e) {
            assertEquals(3, e.getCode());
            assertEquals(4, ((ParsingException) e.getCause()).getCode());
        }
    }

    private static void assertCode(int code, Parser<?> parser, String value) {
        try {
            parser.parse(value);
            fail(value);
        } catch (ParsingException e) {
            assertEquals(value, code, e.getCode());
        }
    }
}
