/*
 * Tests the SLENG tool chain end to end: a generator writes code, the interpreter replays it, the
 * printer lists it as text, the optimizer filter rescales it, and the engine runs it. Shared
 * helpers build one nested program that mixes embedded code and a very long URL. The optimizer
 * tests reverse the code before and after filtering, then compare printed listings so that a
 * failure shows which command differs.
 */
package com.weldezo.is.sleng;

import com.weldezo.is.util.Size;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Assume;
import org.junit.Test;

import static com.weldezo.is.sleng.BlendModeEnum.NORM;
import static com.weldezo.is.sleng.MergeOrderEnum.OVER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SlengCodeTest {

    /**
     * A plain red fill reused by every solid, so that expected listings can embed its toString.
     */
    private static final ColorSpec RED = new ColorSpec(Color.color(255, 0, 0));

    /**
     * A fresh char array is all NUL, so replacing each NUL gives 40000 'q' characters. The printer
     * test checks that this long query comes back whole.
     */
    private static final String LONG_QUERY = new String(new char[40000]).replace('\0', 'q');

    /**
     * Builds embedded code: a red solid of the given size, blurred by the given amount. It serves
     * both as an embed payload and as the expected payload after scaling.
     */
    private static byte[] solid(double width, double height, double blur) {
        final SlengCodeGenerator g = new SlengCodeGenerator(true, true);
        g.openSolid(width, height, RED);
        g.blur(blur);
        return g.getCode();
    }

    /**
     * A request's code: output settings, a solid with an image, a text and embedded code merged over it.
     */
    private static byte[] program() throws Exception {
        final SlengCodeGenerator g = new SlengCodeGenerator(true, true);
        g.comment("preprocess");
        g.setViewProps(ViewProps.viewPropsBuilder().format(ResponseFormatEnum.PNG).hasAlpha(true).getProduct());
        g.openSolid(400, 300, ColorSpec.CLEAR);
        g.openImage("images/chair.tif");
        g.crop(10, 20, 200, 100, false);
        g.scale(100, 50, FitModeEnum.FIT, ScaleEnum.SCALE_DOWN);
        g.merge(OVER, NORM, false);
        g.openText(Size.size(300, 40), RED, ColorSpec.CLEAR, Text.createText(TextRendererEnum.IN_DESIGN, "Sale"),
                   new TextAttrSpec.Builder().getProduct(), PathAttrSpec.pathAttrSpec(),
                   new ColorProfileSet.Builder().getProduct(), 1, 1);
        g.merge(OVER, NORM, true);
        g.embed(solid(50, 50, 4), CacheStorageEnum.MEMORY, false);
        g.merge(OVER, NORM, false);
        g.openURL(new URL("http://localhost/fxg?" + LONG_QUERY), false);
        g.drop();
        return g.getCode();
    }

    @Test
    public void interpreterReplaysGeneratedCode() throws Exception {
        // Replaying through a second generator must reproduce the exact bytes, so any command the
        // interpreter reads differently shows up here.
        final byte[] code = program();
        final SlengCodeGenerator replay = new SlengCodeGenerator(true, true);
        new SlengCodeInterpreter(replay).run(new ByteArrayInputStream(code));
        assertArrayEquals(code, replay.getCode());
    }

    @Test
    public void printerListsCommands() throws Exception {
        final List<String> lines = Arrays.asList(SlengPrinter.decompileCode(program()).split("\n"));
        // The count is fifteen: thirteen top-level commands from comment to drop, plus the two
        // indented lines of the embedded solid and blur.
        assertEquals(15, lines.size());
        assertEquals("comment \"preprocess\"", lines.get(0));
        assertEquals("setViewProps " + ViewProps.viewPropsBuilder().format(ResponseFormatEnum.PNG).hasAlpha(true)
                                                .getProduct(), lines.get(1));
        assertEquals("openImage \"images/chair.tif\"", lines.get(3));
        assertEquals("crop 10.0, 20.0, 200.0, 100.0, false", lines.get(4));
        assertEquals("scale 100.0, 50.0, FIT, SCALE_DOWN", lines.get(5));
        assertEquals("merge OVER, NORM, true", lines.get(8));
        // the embedded code follows its embed command, indented
        assertEquals("embed " + solid(50, 50, 4).length + " bytes, MEMORY, false", lines.get(9));
        // Indices 10 and 11 hold the embedded solid and blur, each two spaces in.
        assertEquals("  openSolid 50.0, 50.0, " + RED, lines.get(10));
        assertEquals("  blur 4.0", lines.get(11));
        assertEquals("openURL http://localhost/fxg?" + LONG_QUERY + ", false", lines.get(13));
    }

    @Test
    public void optimizerFoldsScalesIntoLaterCommands() throws Exception {
        // unscaled: the image is halved and cropped, embedded code makes a blurred solid
        final SlengCodeGenerator unscaled = new SlengCodeGenerator(false, false);
        unscaled.openImage("images/chair.tif");
        unscaled.scale(0.5);
        unscaled.crop(100, 50, 400, 300, false);
        unscaled.embed(solid(200, 100, 4), CacheStorageEnum.MEMORY, false);
        unscaled.merge(OVER, NORM, false);

        // rendered at pyramid level 0.5: the filter reads the code last command first
        final SlengOptimizerFilter filter = new SlengOptimizerFilter(new SlengCodeGenerator(false, false), null, 0.5, 0.5);
        new SlengCodeInterpreter(filter).run(new ByteArrayInputStream(
                SlengOptimizerFilter.reverseSleng(unscaled.getCode(), false, false)));
        final byte[] optimized = SlengOptimizerFilter.reverseSleng(filter.getCode(), false, false);

        final SlengCodeGenerator expected = new SlengCodeGenerator(false, false);
        expected.openImage("images/chair.tif");
        // Both filter scales are 0.5, so the program's scale(0.5) becomes 0.5 × 0.5 = 0.25 on each
        // axis. The crop 100, 50, 400, 300 halves to 50, 25, 200, 150, and the embedded 200 by 100
        // solid blurred by 4 becomes 100 by 50 blurred by 2.
        expected.scale(0.25, 0.25);
        expected.crop(50, 25, 200, 150, false);
        expected.embed(solid(100, 50, 2), CacheStorageEnum.MEMORY, false);
        expected.merge(OVER, NORM, false);
        assertEquals(SlengPrinter.decompileCode(expected.getCode()), SlengPrinter.decompileCode(optimized));
    }

    @Test
    public void optimizerKeepsEachLayersScaleAcrossASwap() throws Exception {
        // the first solid is swapped to the top and halved there, the second keeps its size
        final SlengCodeGenerator unscaled = new SlengCodeGenerator(false, false);
        unscaled.openSolid(100, 100, RED);
        unscaled.openSolid(200, 200, RED);
        unscaled.swap();
        unscaled.scale(0.5);
        unscaled.merge(OVER, NORM, false);

        // With filter scales of 1, only the program's own scale is folded.
        final SlengOptimizerFilter filter = new SlengOptimizerFilter(new SlengCodeGenerator(false, false), null, 1, 1);
        new SlengCodeInterpreter(filter).run(new ByteArrayInputStream(
                SlengOptimizerFilter.reverseSleng(unscaled.getCode(), false, false)));
        final byte[] optimized = SlengOptimizerFilter.reverseSleng(filter.getCode(), false, false);

        final SlengCodeGenerator expected = new SlengCodeGenerator(false, false);
        // The scale(0.5) after the swap falls on the first solid, now on top. Its 100 by 100
        // becomes 50 by 50, the scale command disappears, and the second solid stays 200 by 200.
        expected.openSolid(50, 50, RED);
        expected.openSolid(200, 200, RED);
        expected.swap();
        expected.merge(OVER, NORM, false);
        assertEquals(SlengPrinter.decompileCode(expected.getCode()), SlengPrinter.decompileCode(optimized));
    }

    @Test
    public void optimizerRefusesWhatItCannotScale() throws Exception {
        // An x scale of 0.5 and a y scale of 0.25 differ, which the filter cannot fold into a
        // blur. affine is refused with these scales as well.
        final SlengOptimizerFilter stretched = new SlengOptimizerFilter(new SlengCodeGenerator(false, false), null, 0.5, 0.25);
        try {
            stretched.blur(4);
            fail("blur with different x and y scales");
        } catch (UnsupportedOperationException expected) {
        }
        try {
            stretched.affine(1, 0, 0, 1, 10, 10);
            fail("affine");
        } catch (UnsupportedOperationException expected) {
        }
        // Equal scales of 2 enlarge the output, and sharpen is refused then. The embedded code is
        // read, so a byte that is no known command fails as an ImageAccessException whose code
        // must be 17.
        final SlengOptimizerFilter enlarged = new SlengOptimizerFilter(new SlengCodeGenerator(false, false), null, 2, 2);
        try {
            enlarged.sharpen(1);
            fail("sharpen while enlarging");
        } catch (UnsupportedOperationException expected) {
        }
        try {
            enlarged.embed(new byte[]{(byte) 200}, CacheStorageEnum.MEMORY, false);
            fail("embedded code with an unknown op code");
        } catch (ImageAccessException e) {
            assertEquals(17, e.getCode());
        }
    }

    @Test
    public void debugCommandStartsDebugger() throws Exception {
        // Headless mode is forced before the check so that the debug command takes its no-display
        // path. Assume skips the test where headless mode could not be taken on.
        System.setProperty("java.awt.headless", "true");
        Assume.assumeTrue(GraphicsEnvironment.isHeadless());
        final SlengCodeGenerator g = new SlengCodeGenerator(true, false);
        g.comment("preprocess");
        g.debug();
        g.pushBase();
        final StringBuilder log = new StringBuilder();
        final Handler handler = new Handler() {
            public void publish(LogRecord record) {
                log.append(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        // A handler on the interpreter's logger captures the debugger's message. The finally
        // removes it so that later tests do not keep appending to this builder.
        final Logger logger = Logger.getLogger(SlengCodeInterpreter.class.getName());
        logger.addHandler(handler);
        // No layer factory or FXG server is given, since the program only comments, debugs and
        // pushes a base.
        final Engine engine = new Engine(null, null, CacheEnum.ON);
        try {
            new SlengCodeInterpreter(engine).run(new ByteArrayInputStream(g.getCode()));
        } finally {
            logger.removeHandler(handler);
        }
        // without a display the debugger window cannot open, and the code runs on
        assertTrue(log.toString(), log.toString().contains("debugger needs a display"));
        int bases = 0;
        for (Iterator<?> i = engine.getBases(); i.hasNext(); i.next()) {
            bases++;
        }
        // The engine reporting two bases after one pushBase shows that the code ran past the debug
        // command.
        assertEquals(2, bases);
    }
}
