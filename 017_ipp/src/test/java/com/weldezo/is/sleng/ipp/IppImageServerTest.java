/*
 * Starts an ImageServerStandIn on a temporary folder that holds a generated photo.png, connects an
 * IppImageServer to it, and builds a shared program in setUp before each test. Some tests render
 * programs through getImageAccess and check decoded pixels. Others run the interpreter on the
 * RECT, HOTSPOTS or LAYER factory and check sizes and hot spots without decoding an image. One
 * test drives the Swing debugger and is skipped on headless machines. tearDown disposes the
 * connection pool and stops the server after each test.
 */
package com.weldezo.is.sleng.ipp;

import com.weldezo.is.sleng.BlendModeEnum;
import com.weldezo.is.sleng.CacheEnum;
import com.weldezo.is.sleng.Color;
import com.weldezo.is.sleng.ColorProfileSet;
import com.weldezo.is.sleng.ColorSpec;
import com.weldezo.is.sleng.Engine;
import com.weldezo.is.sleng.FitModeEnum;
import com.weldezo.is.sleng.HotSpot;
import com.weldezo.is.sleng.ImageAccess;
import com.weldezo.is.sleng.ImageAccessException;
import com.weldezo.is.sleng.LayerFactoryTypeEnum;
import com.weldezo.is.sleng.MergeOrderEnum;
import com.weldezo.is.sleng.PathAttrSpec;
import com.weldezo.is.sleng.ResamplingModeEnum;
import com.weldezo.is.sleng.ResponseFormatEnum;
import com.weldezo.is.sleng.ScaleEnum;
import com.weldezo.is.sleng.SlengCodeGenerator;
import com.weldezo.is.sleng.SlengCodeInterpreter;
import com.weldezo.is.sleng.Text;
import com.weldezo.is.sleng.TextAttrSpec;
import com.weldezo.is.sleng.TextRendererEnum;
import com.weldezo.is.sleng.ViewProps;
import com.weldezo.is.stubs.ImageServerStandIn;
import com.weldezo.is.util.Rect;
import com.weldezo.is.util.Size;
import com.weldezo.is.util.SizeInt;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * One program: a solid 200x100 red, then photo.png (100x80, left half blue, right half green)
 * opened, cropped to its rows 20 to 60, scaled to 50 wide and merged, which puts a 25x20 blue and a
 * 25x20 green box at 0,10 and 25,10 of the red.
 */
public class IppImageServerTest {

    /**
     * These colours are in BufferedImage.getRGB form, with opaque alpha in the top byte, so they
     * compare directly with pixels read back.
     */
    private static final int RED = 0xffff0000;
    private static final int GREEN = 0xff00ff00;
    private static final int BLUE = 0xff0000ff;

    @Rule
    public final TemporaryFolder root = new TemporaryFolder();

    private ImageServerStandIn standIn;
    private IppConnectionFactory connections;
    private IppImageServer server;
    private byte[] beforeMerge;
    private byte[] program;

    @Before
    public void setUp() throws Exception {
        // TYPE_INT_RGB has no alpha, so the written and re-read pixels are opaque and match the
        // RED, BLUE and GREEN constants.
        final BufferedImage photo = new BufferedImage(100, 80, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 100; x++) {
            for (int y = 0; y < 80; y++) {
                photo.setRGB(x, y, x < 50 ? BLUE : GREEN);
            }
        }
        ImageIO.write(photo, "png", new File(root.getRoot(), "photo.png"));
        standIn = new ImageServerStandIn(0, root.getRoot());
        // The server gets a single connection from this pool, and tearDown disposes the pool.
        connections = new IppConnectionFactory(InetAddress.getLoopbackAddress().getHostAddress(), standIn.getPort(), 5000);
        server = new IppImageServer(connections.getConnection());

        final SlengCodeGenerator sleng = new SlengCodeGenerator(false, true);
        sleng.setViewProps(ViewProps.viewPropsBuilder().format(ResponseFormatEnum.PNG).getProduct());
        sleng.openSolid(200, 100, new ColorSpec(Color.color(255, 0, 0)));
        sleng.openImage("photo.png");
        // Traced through the ops: the crop to rows 20 to 60 leaves the box at x 10 to 90 and y 0
        // to 40. Halving gives x 5 to 45 and y 0 to 20, and the merge at 0,10 gives the bounds
        // 5,10 40x20 asserted later.
        sleng.addHotSpot(new HotSpot(new Area(new Rectangle(10, 10, 80, 60)), new TreeMap()));
        sleng.crop(0, 20, 100, 40, false);
        sleng.scale(50, 0, FitModeEnum.FIT, ScaleEnum.SCALE_UNCONSTRAINED);
        // This snapshot of the code before the merge lets a test check the 50x20 layer on its own.
        beforeMerge = sleng.getCode();
        sleng.merge(MergeOrderEnum.OVER, BlendModeEnum.NORM, false);
        program = sleng.getCode();
    }

    @After
    public void tearDown() {
        connections.dispose();
        standIn.stop();
    }

    @Test
    public void theProgramRendersOnTheImageServer() throws Exception {
        final ImageAccess image = server.getImageAccess(null, CacheEnum.ON, program);
        final BufferedImage result = ImageIO.read(new ByteArrayInputStream(image.getRaw()));
        // The image is disposed before the asserts, since its raw bytes have already been read.
        image.dispose();
        assertEquals(200, result.getWidth());
        assertEquals(100, result.getHeight());
        // The checked points are placed as follows. Point 5,5 lies above the boxes. Point 10,20
        // falls in the blue box at x 0 to 25 and y 10 to 30. Point 40,20 falls in the green box at
        // x 25 to 50. Point 40,35 lies just below the boxes, and 100,50 lies right of both.
        assertEquals(RED, result.getRGB(5, 5));
        assertEquals(BLUE, result.getRGB(10, 20));
        assertEquals(GREEN, result.getRGB(40, 20));
        assertEquals(RED, result.getRGB(40, 35));
        assertEquals(RED, result.getRGB(100, 50));
    }

    @Test
    public void theRectAndHotSpotFactoriesFollowTheGeometryWithoutPixels() throws Exception {
        // Before the merge the size is 50x20, which is the cropped 100x40 halved. After the merge
        // the RECT factory reports the 200x100 base.
        assertEquals(SizeInt.sizeInt(50, 20), run(LayerFactoryTypeEnum.RECT, beforeMerge).getSize());
        assertEquals(SizeInt.sizeInt(200, 100), run(LayerFactoryTypeEnum.RECT, program).getSize());
        final List<HotSpot> hotSpots = run(LayerFactoryTypeEnum.HOTSPOTS, program).getHotSpots();
        assertEquals(1, hotSpots.size());
        assertEquals(new Rectangle(5, 10, 40, 20), hotSpots.get(0).getArea().getBounds());

        // The assertion below expects the hot spot still at 10,10 80x60 after dup, move(30, 0) and
        // drop.
        final SlengCodeGenerator copy = new SlengCodeGenerator(false, true);
        copy.openImage("photo.png");
        copy.addHotSpot(new HotSpot(new Area(new Rectangle(10, 10, 80, 60)), new TreeMap()));
        copy.dup();
        copy.move(30, 0);
        copy.drop();
        assertEquals(new Rectangle(10, 10, 80, 60), run(LayerFactoryTypeEnum.HOTSPOTS, copy.getCode()).getHotSpots().get(0).getArea().getBounds());
    }

    @Test(expected = ImageAccessException.class)
    public void codeThatCannotBeReadFailsAsAnImageAccessError() throws Exception {
        // A single 0xff byte is not a readable program, and the test expects that to surface as
        // ImageAccessException.
        server.getImageAccess(null, CacheEnum.ON, new byte[]{(byte) 0xff});
    }

    /**
     * Point text takes the size of its characters; extractAlpha turns the clear background black and
     * the glyphs white.
     */
    @Test
    public void textLayersAndAlphaExtractionRenderOnTheImageServer() throws Exception {
        final SlengCodeGenerator sleng = new SlengCodeGenerator(false, false);
        sleng.setViewProps(ViewProps.viewPropsBuilder().format(ResponseFormatEnum.PNG).getProduct());
        // In RTF, \fs48 sets the font in half-point units, which is 24 points. That matches the
        // height of at least 24 asserted below.
        sleng.openText(Size.size(0, 0), new ColorSpec(Color.color(0, 0, 0)), ColorSpec.CLEAR,
                       Text.createText(TextRendererEnum.FREE_TYPE, "{\\rtf1\\fs48 Sale}"), new TextAttrSpec.Builder().getProduct(),
                       PathAttrSpec.pathAttrSpec(), new ColorProfileSet.Builder().getProduct(), 1, 1);
        // The RECT factory gives the size without pixels, and the rendered PNG must later match
        // this size exactly.
        final SizeInt size = run(LayerFactoryTypeEnum.RECT, sleng.getCode()).getSize();
        assertTrue(size.toString(), size.width > size.height && size.height >= 24);
        sleng.extractAlpha();
        final ImageAccess image = server.getImageAccess(null, CacheEnum.ON, sleng.getCode());
        final BufferedImage result = ImageIO.read(new ByteArrayInputStream(image.getRaw()));
        image.dispose();
        assertEquals(size, SizeInt.sizeInt(result.getWidth(), result.getHeight()));
        assertEquals(0xff000000, result.getRGB(0, result.getHeight() - 1));
        int white = 0;
        // This loop counts white pixels along the middle row, and a single white pixel is enough
        // to show that a glyph crosses it.
        for (int x = 0; x < result.getWidth(); x++) {
            white += result.getRGB(x, result.getHeight() / 2) == 0xffffffff ? 1 : 0;
        }
        assertTrue(white > 0);
    }

    /**
     * A red 100x80 clipped to the box 30,20 to 70,40 less its part left of 40 (an inverted clip),
     * then cropped to what is not clear: 30x20 red, still at 40,20 when merged on a clear 100x80.
     */
    @Test
    public void clipPathsClearThePixelsAndCropToContentKeepsTheRestInPlace() throws Exception {
        final SlengCodeGenerator sleng = new SlengCodeGenerator(false, false);
        // hasAlpha keeps the clear pixels' alpha in the PNG, and the checks at the end read that
        // alpha with >>> 24.
        sleng.setViewProps(ViewProps.viewPropsBuilder().format(ResponseFormatEnum.PNG).hasAlpha(true).getProduct());
        sleng.openSolid(100, 80, ColorSpec.CLEAR);
        sleng.openSolid(100, 80, new ColorSpec(Color.color(255, 0, 0)));
        sleng.clip("M30,20L70,20L70,40L30,40Z", false, 1, 1);
        sleng.clip("M30,20 L40,20 L40,40 L30,40 Z", true, 1, 1);
        sleng.cropToContent();
        // The LAYER factory reports the cropped size. The position is checked only after the
        // merge, by pixels.
        assertEquals(SizeInt.sizeInt(30, 20), run(LayerFactoryTypeEnum.LAYER, sleng.getCode()).getSize());
        sleng.merge(MergeOrderEnum.OVER, BlendModeEnum.NORM, false);
        final ImageAccess image = server.getImageAccess(null, CacheEnum.ON, sleng.getCode());
        final BufferedImage result = ImageIO.read(new ByteArrayInputStream(image.getRaw()));
        image.dispose();
        assertEquals(SizeInt.sizeInt(100, 80), SizeInt.sizeInt(result.getWidth(), result.getHeight()));
        // Points 40,20 and 69,39 are the first and last pixels of the 30x20 box. Point 39,30 lies
        // just left of the box and 55,40 just below it, and both must be clear.
        assertEquals(RED, result.getRGB(40, 20));
        assertEquals(RED, result.getRGB(69, 39));
        // The unsigned shift >>> 24 takes the alpha byte without sign extension.
        assertEquals(0, result.getRGB(39, 30) >>> 24);
        assertEquals(0, result.getRGB(55, 40) >>> 24);
    }

    /**
     * A crop 50.5 wide turned by 135 degrees has its buffer a pixel left of the layer; stretched to
     * twice the width, the buffer stays where the layer puts it, as merge and mask place it.
     */
    @Test
    public void aStretchAfterARotationKeepsTheBufferUnderTheLayer() throws Exception {
        // The layer is built directly on the LAYER factory instead of through a program, so
        // getPaintedRect can be read between ops.
        final RectLayerUsingImageServerAccess layer = (RectLayerUsingImageServerAccess)
                server.getLayerFactory(LayerFactoryTypeEnum.LAYER).createSolidColorLayer(100, 80, Color.color(255, 0, 0));
        layer.crop(0, 0, 50.5, 40, false);
        layer.rotate(135, ResamplingModeEnum.BILINEAR);
        final Rect before = layer.getPaintedRect();
        layer.scale(2, 1, ResamplingModeEnum.BILINEAR, 0);
        final Rect after = layer.getPaintedRect();
        layer.dispose();
        // Scaling by 2 in x doubles the painted rect's x and leaves its y. The tolerance of 1
        // absorbs rounding, so a before.x of -30.5 allows an after.x from -62 to -60.
        assertEquals(2 * before.x, after.x, 1);
        assertEquals(before.y, after.y, 1);
    }

    /**
     * A run on a display, as README describes; skipped when headless. With the system property
     * sleng.debugger.screenshot, the window is saved there as PNG before Continue.
     */
    @Test
    public void theDebuggerStepsThroughTheProgramAndContinuesToItsEnd() throws Exception {
        // When no display is available, Assume skips this test and does not fail it.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        final SlengCodeGenerator debug = new SlengCodeGenerator(false, true);
        // The debug instruction is put first so the rest of the program runs under it, and the
        // window found below lists it first as "debug".
        debug.debug();
        final ByteArrayOutputStream code = new ByteArrayOutputStream();
        code.write(debug.getCode());
        code.write(program);
        // Rendering blocks while the debugger pauses, so it runs on its own thread and its result
        // is collected with a 10-second limit.
        final FutureTask<SizeInt> render = new FutureTask<SizeInt>(new Callable<SizeInt>() {
            @Override
            public SizeInt call() throws Exception {
                final ImageAccess image = server.getImageAccess(null, CacheEnum.ON, code.toByteArray());
                image.dispose();
                return image.getSize();
            }
        });
        new Thread(render).start();
        Window window = null;
        // This loop polls every 100 ms until a showing window holds a list whose first entry
        // starts with "debug".
        while (window == null) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                window = w.isShowing() && find(w, JList.class, "debug") != null ? w : window;
            }
        }
        final JList instructions = find(window, JList.class, "debug");
        // debug, setViewProps, openSolid, openImage, addHotSpot, crop, scale: paused before merge
        for (int step = 0; step < 7; step++) {
            awaitSelection(instructions, step);
            click(find(window, AbstractButton.class, "Step"));
        }
        awaitSelection(instructions, 7);
        final String screenshot = System.getProperty("sleng.debugger.screenshot");
        if (screenshot != null) {
            // The one-second wait lets the window be painted before the capture.
            Thread.sleep(1000);
            ImageIO.write(new Robot().createScreenCapture(window.getBounds()), "png", new File(screenshot));
        }
        click(find(window, AbstractButton.class, "Continue"));
        // Once continued, the full program, including the merge, yields the 200x100 base.
        assertEquals(SizeInt.sizeInt(200, 100), render.get(10, TimeUnit.SECONDS));
        window.dispose();
    }

    /**
     * Waits for the debugger to pause at the instruction; the interpreter waits just after it
     * selects it.
     */
    private static void awaitSelection(JList list, int index) throws InterruptedException {
        // The loop polls up to 100 times at 100 ms, about 10 seconds, before asserting the index.
        // The extra 200 ms lets the interpreter reach its wait.
        for (int i = 0; i < 100 && list.getSelectedIndex() != index; i++) {
            Thread.sleep(100);
        }
        assertEquals(index, list.getSelectedIndex());
        Thread.sleep(200);
    }

    private static void click(final AbstractButton button) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                // invokeAndWait runs doClick on the Swing event thread and returns only after the
                // click has been handled.
                button.doClick();
            }
        });
    }

    /**
     * The component of the type whose text, or first list entry, starts with the text.
     */
    private static <T extends Component> T find(Component component, Class<T> type, String text) {
        if (type.isInstance(component)) {
            // Any matching type that is not a button is read as a JList, and an empty list gives
            // the text "null".
            final String shown = component instanceof AbstractButton ? ((AbstractButton) component).getText()
                    : String.valueOf(((JList) component).getModel().getSize() > 0 ? ((JList) component).getModel().getElementAt(0) : null);
            if (shown.trim().startsWith(text)) {
                return type.cast(component);
            }
        }
        // The search goes depth first and returns the first match, or null when none is found.
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                final T found = find(child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private Engine run(LayerFactoryTypeEnum type, byte[] code) throws Exception {
        // Runs the code through the interpreter on the chosen factory, so the test can read the
        // size and hot spots the engine ends with.
        final Engine engine = new Engine(server.getLayerFactory(type), null, CacheEnum.ON);
        new SlengCodeInterpreter(engine).run(new ByteArrayInputStream(code));
        return engine;
    }
}
