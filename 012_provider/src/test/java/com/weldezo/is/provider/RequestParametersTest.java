/*
 * Tests request parsing end to end through one query converter built from a key converter and
 * three value converters. The first test parses a query with format, resampling, progressive-scan,
 * macro and substitution-pair modifiers into typed specs and prints it back. It then resolves the
 * macro and the substitution pair, and parses zoom targets and prints them back. The second test
 * checks the error codes that bad values produce, through the helper assertCode.
 */
package com.weldezo.is.provider;

import com.weldezo.is.catalog.util.localization.LocaleMap;
import com.weldezo.is.sleng.ColorSpaceEnum;
import com.weldezo.is.sleng.ImageEncodingEnum;
import com.weldezo.is.sleng.JpegProgressiveScanEnum;
import com.weldezo.is.sleng.PScanSpec;
import com.weldezo.is.sleng.ResModeSpec;
import com.weldezo.is.sleng.ResamplingModeEnum;
import com.weldezo.is.sleng.ResponseFormatEnum;
import com.weldezo.is.util.Converter;
import com.weldezo.is.util.RectInt;
import com.weldezo.is.util.converters.NullableConverter;
import com.weldezo.is.util.error.ApplicationException;
import com.weldezo.is.util.text.ModifierParsingException;
import com.weldezo.is.util.text.ParsingException;

import java.util.Collections;
import java.util.Map;

import org.apache.commons.beanutils.ConversionException;
import org.junit.Test;

import static com.weldezo.is.provider.ModifierListConverter.Builder.modifierListConverterBuilder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class RequestParametersTest {

    /**
     * Maps a modifier name to its constant by upper-casing it, so "resMode" and "RESMODE" both
     * work; an unknown name gives null instead of throwing, which the query "fmt=png&foo=1" below
     * expects to end in code 3. revert lower-cases the name, which is why "resMode" prints back as
     * "resmode".
     */
    private static final NullableConverter<String, PSModifierEnum> KEYS =
        new NullableConverter<String, PSModifierEnum>(String.class, PSModifierEnum.class) {
            @Override
            public PSModifierEnum convert(String src) {
                try {
                    return PSModifierEnum.valueOf(src.toUpperCase());
                } catch (IllegalArgumentException e) {
                    return null;
                }
            }

            @Override
            public String revert(PSModifierEnum src) {
                return src.name().toLowerCase();
            }
        };

    /**
     * Only fmt, resmode and pscan get value converters; the other names KEYS knows are parsed
     * without one.
     */
    private static final ModifierListConverter<PSModifierEnum> QUERY =
        modifierListConverterBuilder(PSModifierEnum.I_MACRO, KEYS, QueryParser.queryParser(), true)
            .addModifier(PSModifierEnum.FMT, FmtSpecConverter.fmtSpecConverter())
            .addModifier(PSModifierEnum.RESMODE, ResModeSpecConverter.resModeSpecConverter())
            .addModifier(PSModifierEnum.PSCAN, PScanSpecConverter.pScanSpecConverter())
            .getProduct();

    @Test
    public void parametersParseIntoSpecs() throws Exception {
        // Mixes a four-part fmt value, a mixed-case key, a macro reference $thumb$ and a
        // $f=png-alpha substitution pair, so one input covers each kind of modifier.
        final ModifierList<PSModifierEnum> query =
            QUERY.convert("fmt=tif-alpha,cmyk,lzw,pyramided&resMode=sharp&pscan=4&$thumb$&$f=png-alpha");
        // The expected spec shows "tif" together with "pyramided" parsing to the PTIF format, with
        // the alpha flag, colour space and encoding taken from the other parts.
        assertEquals(FmtSpec.fmtSpecBuilder().format(ResponseFormatEnum.PTIF).hasAlpha(true)
            .colorSpace(ColorSpaceEnum.CMYK).encoding(ImageEncodingEnum.LZW).getProduct(), query.findFirst(PSModifierEnum.FMT));
        assertEquals(new ResModeSpec(ResamplingModeEnum.LANCZOS), query.findFirst(PSModifierEnum.RESMODE));
        assertEquals(new PScanSpec(JpegProgressiveScanEnum.PHOTOSHOP_4_SCANS), query.findFirst(PSModifierEnum.PSCAN));
        // The printed form writes the format as "ptif-alpha" without "pyramided", percent-encodes
        // the commas as %2C, lower-cases the key and keeps the macro and the pair as written.
        assertEquals("fmt=ptif-alpha%2Ccmyk%2Clzw&resmode=sharp&pscan=4&$thumb$&$f=png-alpha", query.toString());
        // Parsing the printed text again must give an equal list, so printing loses nothing the
        // parser needs.
        assertEquals(query, QUERY.convert(query.toString()));

        // the macro brings a value that waits for the substitution pair
        final Map<String, ModifierList<PSModifierEnum>> macros = Collections.singletonMap("THUMB", QUERY.convert("fmt=$f$"));
        // Macros are resolved first so that the macro's fmt=$f$ enters the list; resolveSubstPairs
        // then replaces $f$ with png-alpha. The map key "THUMB" is upper case while the query
        // writes $thumb$, so the test relies on the lookup matching the two.
        final ModifierList<PSModifierEnum> resolved = query.getResolved(macros).resolveSubstPairs();
        // findLast because the resolved list holds the query's own fmt as well as the macro's, and
        // the later one is the one checked.
        assertEquals(FmtSpecConverter.fmtSpecConverter().convert("png-alpha"), resolved.findLast(PSModifierEnum.FMT));

        final ZoomTargets targets = ZoomTargetsParser.zoomTargetsParser()
            .parse("target.0.frame=2\\ntarget.0.rect=10,20,30,40\\ntarget.2.label=Back\\ntarget.x.rect=1,1,1,1");
        // Indices 0 and 2 give three entries, so entry 1 exists but is empty, and the line with
        // the non-numeric index "x" adds nothing.
        assertEquals(3, targets.size());
        assertEquals(RectInt.rectInt(10, 20, 30, 40), targets.get(0).rect);
        assertTrue(targets.get(1).isEmpty());
        final String text = targets.buildText(LocaleMap.EMPTY_LOCALE_MAP, "");
        // Target 2 had only a label, yet prints with rect=0,0,0,0, and the empty entry 1 prints
        // nothing; parsing this text again must give equal targets.
        assertEquals("target.0.frame=2\ntarget.0.rect=10,20,30,40\ntarget.2.label=Back\ntarget.2.rect=0,0,0,0\n", text);
        assertEquals(targets, ZoomTargetsParser.zoomTargetsParser().parse(text));
    }

    @Test
    public void badValuesFailWithTheParsersCode() throws Exception {
        // Each bad value must fail with the code its parser assigns, e.g. 4 for "bmp" and 0 for
        // "jpeg,rgb,lzw".
        assertCode(4, FmtSpecConverter.fmtSpecConverter(), "webp,cmyk");
        assertCode(4, FmtSpecConverter.fmtSpecConverter(), "bmp");
        assertCode(0, FmtSpecConverter.fmtSpecConverter(), "jpeg,rgb,lzw");
        assertCode(4, ResModeSpecConverter.resModeSpecConverter(), "fast");
        assertCode(4, PScanSpecConverter.pScanSpecConverter(), "6");
        // An unknown modifier name gives 3, a bad value inside a query gives 4 and the unbalanced
        // "{" in the src value gives 0.
        assertCode(3, QUERY, "fmt=png&foo=1");
        assertCode(4, QUERY, "pscan=4&fmt=png,cmyk");
        assertCode(0, QUERY, "src=is{a?b=1&c=2");
        try {
            // An unresolved macro fails at getResolved with a ParsingException thrown directly,
            // not wrapped in a ConversionException as in assertCode.
            QUERY.convert("$thumb$").getResolved(Collections.<String, ModifierList<PSModifierEnum>>emptyMap());
            fail();
        } catch (ParsingException e) {
            assertEquals(3, e.getCode());
        }
    }

    /**
     * The converters report a failure as a ConversionException whose cause is an
     * ApplicationException carrying the code; a ModifierParsingException also stores the whole
     * failing input as its "query" property.
     */
    private static void assertCode(int code, Converter<String, ?> converter, String value) {
        try {
            converter.convert(value);
            // fail throws an AssertionError, which the catch below does not catch, so a value that
            // parses makes the test fail with that value as its message.
            fail(value);
        } catch (ConversionException e) {
            final ApplicationException cause = (ApplicationException) e.getCause();
            assertEquals(value, code, cause.getCode());
            if (cause instanceof ModifierParsingException) {
                assertEquals(value, cause.getProperty("query"));
            }
        }
    }
}
