/*
 * Rewrites a stream of SLENG ops on its way to a code generator, folding pending scale factors
 * into the parameters of later ops instead of emitting scale ops. A ScaleStack of pending scales
 * is seeded with the initial scale. Scale ops multiply its top entry and emit nothing.
 * Stack-shaping ops (peek, set, clone, swap, dup, drop) change it alongside the generator.
 * Parameterised ops read the scale at position 0 and pass scaled values on, and open ops pop an
 * entry and either emit it as a scale or fold it into their size. Ops that cannot be rewritten
 * throw UnsupportedOperationException, as do ops needing uniform scale when x and y differ, and
 * embedded code is optimised by a nested filter.
 */
package com.weldezo.is.sleng;

import com.weldezo.is.sleng.ir.RenderView;
import com.weldezo.is.util.Location;
import com.weldezo.is.util.Scale;
import com.weldezo.is.util.Size;
import com.weldezo.is.util.callbacks.Option;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Optimizes unscaled pyramid SLENG code on-the-fly.
 * <p/>
 * This class takes unscaled, pyramid SLENG, and processes each op individually. If an op has a parameter where it makes
 * sense to scale after applying the op (such that doing the scaling first and then doing the op would cause a loss of
 * quality), the scaling is removed from the stack and its scale factor is instead applied to the necessary parameters.
 * Scales are kept on a stack until they are resolved into Open ops.
 */
public class SlengOptimizerFilter extends SlengDelegate {

    /**
     * Receives every rewritten op; the same generator is also handed to the superclass
     * constructor, and getCode reads the output from it.
     */
    private final SlengCodeGenerator generator;
    private final ImageServer imageServer;
    /**
     * Pending scale factors, pushed, popped and reordered by the ops below in step with the
     * generator's own layer operations; position 0 is read as the current scale.
     */
    private final ScaleStack scaleStack = new ScaleStack();

    private static final String ERROR_PREFIX = "SlengOptimizer does not support op: ";
    private static final String ERROR_MESSAGE =
        "error during embedded sleng optimization, reverting to unoptimized code";

    public SlengOptimizerFilter(SlengCodeGenerator delegee, ImageServer imageServer,
                                double initialXScale, double initialYScale) {
        super(delegee);
        this.generator = delegee;
        this.imageServer = imageServer;
        // Seeds the stack so the first op that reads or pops a scale finds one; e.g. initial scale
        // (0.5, 0.5) makes a later blur(4) emit blur(2).
        scaleStack.insert(new Scale(initialXScale, initialYScale));
    }

    public byte[] getCode() {
        return generator.getCode();
    }

    /**
     * Moves the top scale to the stack position matching the peeked layer.
     */
    @Override
    public void peekLayer(int offset) {
        generator.peekLayer(offset);
        // Pops the current scale and reinserts it at position 1 - offset, e.g. offset 0 places it
        // at position 1 and offset -1 at position 2.
        Scale layer = scaleStack.remove();
        scaleStack.insert(1 - offset, layer);
    }

    @Override
    public void setLayer(int offset) {
        generator.setLayer(offset);
        scaleStack.setLayer(offset);
    }

    @Override
    public void cloneLayer(int offset) throws ImageAccessException {
        generator.cloneLayer(offset);
        // Only the scale stack changes here: its top entry is discarded with no scale op emitted.
        scaleStack.remove();
    }

    @Override
    public void swap() {
        generator.swap();
        scaleStack.swap();
    }

    @Override
    public void dup() throws ImageAccessException {
        generator.dup();
        scaleStack.remove();
    }

    @Override
    public void drop() throws ImageAccessException {
        generator.drop();
        // Pushes an identity scale, so a later pop finds an entry that adds no scaling.
        scaleStack.insert(new Scale(1, 1));
    }

    @Override
    public void openBase() {
        assert (false);
    }

    @Override
    public void dropBase() {
        assert (false);
    }

    @Override
    public void loadBase(int offset) {
        assert (false);
    }

    @Override
    public void storeBase(int offset) {
        assert (false);
    }

    @Override
    public void alignBase(int offset) {
        assert (false);
    }

    @Override
    public void createBase(int offset) {
        assert (false);
    }

    @Override
    public void pushBase() {
        assert (false);
    }

    @Override
    public void popBase() {
        assert (false);
    }

    @Override
    public void norm() {
        assert (false);
    }

    @Override
    public void aspectNorm() {
        assert (false);
    }

    @Override
    public void embed(byte[] code, CacheStorageEnum cacheStorage, boolean cachePyramidLevels)
        throws ImageAccessException {
        try {
            // Pops the scale pending for the embedded result; it becomes the nested filter's
            // initial scale, so the embedded ops absorb it into their parameters.
            Scale currentScale = scaleStack.remove();
            // reverse the embedded sleng
            byte[] reversedSleng = reverseSleng(code, generator.isDoComments(), generator.isDoHotSpots());

            // A separate filter over a fresh generator with the same comment and hot-spot flags,
            // so the nested output is collected apart from this generator's code.
            SlengOptimizerFilter slengOptimizerFilter = new SlengOptimizerFilter(
                new SlengCodeGenerator(generator.isDoComments(),
                                       generator.isDoHotSpots()),
                imageServer,
                currentScale.getXScale(),
                currentScale.getYScale());

            // optimize the reversed sleng with the current scale as the initial scale
            SlengCodeInterpreter interpreter = new SlengCodeInterpreter(slengOptimizerFilter);
            interpreter.run(new ByteArrayInputStream(reversedSleng));
            // undo the reversal
            byte[] optimizedSleng = reverseSleng(slengOptimizerFilter.getCode(),
                                                 generator.isDoComments(),
                                                 generator.isDoHotSpots());
            generator.embed(optimizedSleng,
                            cacheStorage,
                            cachePyramidLevels);
        } catch (IOException e) {
            // I/O failures from either interpreter pass surface as ImageAccessException with code
            // 17; other exceptions propagate unchanged.
            throw new ImageAccessException(17, ERROR_MESSAGE, e);
        }
    }

    @Override
    public void openImage(String path) throws ImageAccessException {
        // The pending scale is resolved here: it is popped and emitted as an explicit scale op
        // just before the open op.
        Scale currentScale = scaleStack.remove();
        generator.scale(currentScale.getXScale(), currentScale.getYScale());
        generator.openImage(path);
    }

    @Override
    public void openImage(String path, int width, int height) throws ImageAccessException {
        Scale currentScale = scaleStack.remove();
        double xScale = currentScale.getXScale();
        double yScale = currentScale.getYScale();
        generator.scale(xScale, yScale);
        generator.openImage(path, width, height);
    }

    @Override
    public void openURL(URL url, boolean validation) throws ImageAccessException {
        Scale currentScale = scaleStack.remove();
        generator.scale(currentScale.getXScale(), currentScale.getYScale());
        generator.openURL(url, validation);
    }

    @Override
    public void openSolid(double width, double height, ColorSpec layerColor) throws ImageAccessException {
        // Folds the popped scale into the solid's size instead of emitting a scale op; e.g. width
        // 1 at x scale 0.25 gives 0.25, which is raised to 1, whereas width 0.4 gives 0.1 and
        // stays.
        Scale currentScale = scaleStack.remove();
        double scaledWidth = width * currentScale.getXScale();
        double scaledHeight = height * currentScale.getYScale();
        // keep at least one pixel in a dimension that was at least half a pixel before scaling
        if (width >= 0.5 && scaledWidth < 0.5) {
            scaledWidth = 1;
        }
        if (height >= 0.5 && scaledHeight < 0.5) {
            scaledHeight = 1;
        }
        generator.openSolid(scaledWidth, scaledHeight, layerColor);
    }

    @Override
    public void insertLayer(Layer layer) {
        generator.insertLayer(layer);
        // Pops the pending scale without emitting any scale op.
        scaleStack.remove();
    }

    @Override
    public void openText(Size size, ColorSpec layerColor, ColorSpec bgColor, Text text,
                         TextAttrSpec attr, PathAttrSpec pathAttr, ColorProfileSet inputProfiles,
                         double xScale, double yScale) throws ImageAccessException {

        // The pending scale is consumed and multiplied into the op's own factors after the
        // uniformity check; e.g. xScale 2 with a pending 0.5 emits 1.
        Scale currentScale = scaleStack.remove();
        validateScales(currentScale, "openText");
        generator.openText(size,
                           layerColor,
                           bgColor,
                           text,
                           attr,
                           pathAttr,
                           inputProfiles,
                           xScale * currentScale.getXScale(),
                           yScale * currentScale.getYScale());
    }

    @Override
    public void openSvg(double width, double height, String svgId, byte[] document,
                        double xScale, double yScale) throws ImageAccessException {
        throw new UnsupportedOperationException(ERROR_PREFIX + "openSvg");
    }

    /**
     * mask operations - Clip
     */
    @Override
    public void clip(@NotNull String path, boolean invert, double xScale, double yScale) throws ImageAccessException {
        // Unlike the open ops, reads the scale at position 0 without popping it, so it stays
        // pending for later ops; only the path's two scale factors change.
        Scale currentScale = scaleStack.get(0);
        generator.clip(path, invert,
                       xScale * currentScale.getXScale(),
                       yScale * currentScale.getYScale());
    }

    /**
     * mask operations - Crop
     */
    @Override
    public void crop(double x, double y, double width, double height, boolean subPixel) throws ImageAccessException {
        Scale currentScale = scaleStack.get(0);
        // Offsets and size are multiplied per axis; e.g. crop(100, 40, 200, 80) at scale (0.5,
        // 0.25) emits crop(50, 10, 100, 20).
        double scaledXOfs = currentScale.getXScale() * x;
        double scaledYOfs = currentScale.getYScale() * y;
        double scaledWidth = currentScale.getXScale() * width;
        double scaledHeight = currentScale.getYScale() * height;
        generator.crop(scaledXOfs, scaledYOfs, scaledWidth, scaledHeight, subPixel);
    }

    @Override
    public void cropUnion(boolean subPixel) throws ImageAccessException {
        // No parameter depends on scale, so the op passes through and the stack is untouched.
        generator.cropUnion(subPixel);
    }

    @Override
    public void extend(double left, double up, double right, double down) throws ImageAccessException {

        Scale currentScale = scaleStack.get(0);
        // Each scaled border goes through roundDown; e.g. left 10 at scale 0.25 is 2.5 and becomes
        // 2, while at 0.27 it is 2.7 and becomes 3.
        double scaledAndRoundedLeft = roundDown(left * currentScale.getXScale());
        double scaledAndRoundedUp = roundDown(up * currentScale.getYScale());
        double scaledAndRoundedRight = roundDown(right * currentScale.getXScale());
        double scaledAndRoundedDown = roundDown(down * currentScale.getYScale());
        generator.extend(scaledAndRoundedLeft,
                         scaledAndRoundedUp,
                         scaledAndRoundedRight,
                         scaledAndRoundedDown);
    }

    /**
     * Convolution operations.
     */
    @Override
    public void blur(double radius) throws ImageAccessException {
        Scale currentScale = scaleStack.get(0);
        // The radius follows the x scale alone, which validateScales makes equal to the y scale;
        // e.g. radius 8 at 0.5 emits 4.
        validateScales(currentScale, "blur");
        generator.blur(radius * currentScale.getXScale());
    }

    @Override
    public void dilate(double radius) throws ImageAccessException {
        Scale currentScale = scaleStack.get(0);
        validateScales(currentScale, "dilate");
        double scaledRadius = radius * currentScale.getXScale();
        // round to an integral radius
        double roundedAndScaledRadius = Math.round(scaledRadius);
        generator.dilate(roundedAndScaledRadius);
    }

    @Override
    public void dilateMask(double radius, boolean useSameRadiusAtAllScales) throws ImageAccessException {
        Scale currentScale = scaleStack.get(0);
        // The uniformity check runs even when the radius will be left unscaled.
        validateScales(currentScale, "dilate");
        // the radius stays unscaled when the same radius is used at all scales
        double scaledRadius = useSameRadiusAtAllScales ? radius : radius * currentScale.getXScale();
        // round to an integral radius
        double roundedAndScaledRadius = Math.round(scaledRadius);
        generator.dilateMask(roundedAndScaledRadius, useSameRadiusAtAllScales);
    }

    @Override
    public void blurSharpen(double blurSharpen) throws ImageAccessException {
        Scale currentScale = scaleStack.get(0);
        validateScales(currentScale, "blurSharpen");
        // The value is multiplied by the x scale like a radius; e.g. 2 at scale 0.5 emits 1.
        generator.blurSharpen(blurSharpen * currentScale.getXScale());
    }

    @Override
    public void sharpen(double amount) throws ImageAccessException {
        Scale currentScale = scaleStack.get(0);
        validateScales(currentScale, "sharpen");
        // Three bands of the x scale: below 0.75 the op is dropped and nothing is emitted, from
        // 0.75 to 1.25 inclusive it passes unchanged, and above 1.25 it throws; e.g. scale 0.5
        // drops it, 1.0 keeps it, 2.0 fails.
        if (currentScale.getXScale() < SHARPEN_LOWER_LIMIT) {
            // shrinking substantially: no sharpening is applied
        } else if (currentScale.getXScale() >= SHARPEN_LOWER_LIMIT &&
                   currentScale.getXScale() <= SHARPEN_UPPER_LIMIT) {
            // amount is not changed in this case
            generator.sharpen(amount);
        } else {
            // sharpen-enlarge not currently done
            throw new UnsupportedOperationException(ERROR_PREFIX + "sharpen when scale > " + SHARPEN_UPPER_LIMIT);
        }
    }

    @Override
    public void unsharpMask(double amount, double radius, double threshold, boolean lightnessOnly)
        throws ImageAccessException {
        Scale currentScale = scaleStack.get(0);
        validateScales(currentScale, "unsharpMask");
        // Only the radius is scaled; amount and threshold pass through as given, e.g. radius 4 at
        // 0.5 emits 2.
        generator.unsharpMask(amount, radius * currentScale.getXScale(),
                              threshold, lightnessOnly);
    }

    @Override
    public void unsharpMaskSameRadius(double amount, double radius, double threshold, boolean lightnessOnly,
                                      boolean useSameParametersAtAllScales) throws ImageAccessException {
        Scale currentScale = scaleStack.get(0);
        validateScales(currentScale, "unsharpMask");
        // With useSameParametersAtAllScales set the radius passes unscaled, as in dilateMask.
        generator.unsharpMaskSameRadius(amount,
                                        useSameParametersAtAllScales ? radius : radius * currentScale.getXScale(),
                                        threshold, lightnessOnly, useSameParametersAtAllScales);
    }

    /**
     * non-scaling operations - Rotate
     */
    @Override
    public void rotate(double angle) throws ImageAccessException {
        Scale currentScale = scaleStack.get(0);
        // The angle is not scaled, but the op is still refused when the x and y scales differ.
        validateScales(currentScale, "rotate");
        generator.rotate(angle);
    }

    /**
     * scaling operations - Scale
     */
    @Override
    public void scale(double factor) throws ImageAccessException {
        Scale currentScale = scaleStack.remove();
        // Emits nothing: the factor is multiplied into the pending top scale, e.g. pending 0.5
        // then scale(0.5) leaves 0.25 for a later op to absorb.
        double scaledX = currentScale.getXScale() * factor;
        double scaledY = currentScale.getYScale() * factor;
        scaleStack.insert(new Scale(scaledX, scaledY));
    }

    @Override
    public void scale(double xScale, double yScale) throws ImageAccessException {
        Scale currentScale = scaleStack.remove();
        // Per-axis form of the above; e.g. pending (1, 1) then scale(0.5, 2) leaves (0.5, 2),
        // which any later op calling validateScales rejects.
        double scaledX = currentScale.getXScale() * xScale;
        double scaledY = currentScale.getYScale() * yScale;
        scaleStack.insert(new Scale(scaledX, scaledY));
    }

    @Override
    public void scale(double width, double height, FitModeEnum fitMode,
                      ScaleEnum scaleMode) throws ImageAccessException {
        assert false;
    }

    @Override
    public void scaleWithRAR(double x, double y, double rar, ScaleEnum mode) throws ImageAccessException {
        throw new UnsupportedOperationException(ERROR_PREFIX + "scaleWithRAR");
    }

    @Override
    public void affine(double a, double b, double c, double d, double tx, double ty)
        throws ImageAccessException {
        throw new UnsupportedOperationException(ERROR_PREFIX + "affine");
    }

    /**
     * non-scaling operations - Perspective
     */
    @Override
    public void perspective(@NotNull PerspectiveQuad quad, @NotNull String renderSettings, boolean allowPrescaling,
                            boolean preserveAnchor) throws ImageAccessException {
        Scale currentScale = scaleStack.get(0);
        // Each corner is scaled per axis into a new quad; e.g. corner (100, 50) at scale (0.5,
        // 0.5) becomes (50, 25). Settings and flags pass through.
        List<Location> points = quad.getPoints();
        List<Location> scaledPoints = new ArrayList<>();
        for (Location location : points) {
            Location scaledLocation = new Location(location.x * currentScale.getXScale(),
                                                   location.y * currentScale.getYScale());
            scaledPoints.add(scaledLocation);
        }
        generator.perspective(new PerspectiveQuad(scaledPoints), renderSettings, allowPrescaling, preserveAnchor);
    }

    @Override
    public void move(double xOfs, double yOfs) {
        Scale currentScale = scaleStack.get(0);
        // Offsets are scaled per axis and the pending scale stays on the stack.
        double scaledXOfs = currentScale.getXScale() * xOfs;
        double scaledYOfs = currentScale.getYScale() * yOfs;
        generator.move(scaledXOfs, scaledYOfs);
    }

    @Override
    public void merge(@NotNull MergeOrderEnum order, @NotNull BlendModeEnum blend, boolean subPixel) throws ImageAccessException {
        Scale currentScale = scaleStack.get(0);
        // Pushes a copy of the scale at position 0 before the merge is emitted; mask does the
        // same.
        scaleStack.insert(new Scale(currentScale.getXScale(), currentScale.getYScale()));
        generator.merge(order, blend, subPixel);
    }

    @Override
    public void mask(boolean invert) throws ImageAccessException {
        Scale currentScale = scaleStack.get(0);
        scaleStack.insert(new Scale(currentScale.getXScale(), currentScale.getYScale()));
        generator.mask(invert);
    }

    @Override
    public void irOpenVignette(@NotNull String path) throws ImageAccessException {
        // The pending scale is popped and checked for uniformity but is neither emitted nor passed
        // to the generator; irOpenImage behaves the same.
        Scale currentScale = scaleStack.remove();
        validateScales(currentScale, "irOpenVignette");
        generator.irOpenVignette(path);
    }

    @Override
    public void irOpenImage(@NotNull String path) throws ImageAccessException {
        Scale currentScale = scaleStack.remove();
        validateScales(currentScale, "irOpenImage");
        generator.irOpenImage(path);
    }

    @Override
    public void rsCreateTexture(@NotNull String name) throws ImageAccessException {
        Scale currentScale = scaleStack.get(0);
        validateScales(currentScale, "rsCreateTexture");
        // After the check, pushes an identity scale on top of the current one.
        scaleStack.insert(new Scale(1, 1));
        generator.rsCreateTexture(name);
    }

    @Override
    public void irApplyRenderState(@NotNull RenderView renderView) throws ImageAccessException {
        Scale currentScale = scaleStack.get(0);
        validateScales(currentScale, "irApplyRenderState");

        // apply the current scale to the render state's scale and size, if present
        RenderView.Builder b = renderView.getBuilder();
        // Render scale follows the x scale and size is scaled per axis; e.g. size 200 by 100 at
        // scale 0.5 becomes 100 by 50.
        for (double scale : b.scale) {
            b.scale = Option.some(scale * currentScale.getXScale());
        }
        for (Size s : b.size) {
            b.size = Option.some(Size.size(s.width * currentScale.getXScale(),
                                           s.height * currentScale.getYScale()));
        }

        generator.irApplyRenderState(b.getProduct());
    }

    private static void validateScales(Scale scale, String opName) {
        // Exact double comparison: 0.5 and 0.5 pass while 0.5 and 0.5000001 are refused.
        if (scale.getXScale() != scale.getYScale()) {
            throw new UnsupportedOperationException("SlengOptimizer does not support " + opName +
                                                    " when xScale and yScale are different");
        }
    }

    public static byte[] reverseSleng(byte[] slengCode, boolean doComments, boolean doHotSpots)
        throws ImageAccessException, IOException {
        // Runs the code through an interpreter that drives a reverser writing to a fresh generator
        // with the given flags, then returns the reversed bytes; embed calls this on both sides of
        // the nested optimisation.
        SlengCodeReverser reverser = new SlengCodeReverser(new SlengCodeGenerator(doComments, doHotSpots));
        SlengCodeInterpreter interpreterReverser = new SlengCodeInterpreter(reverser);
        interpreterReverser.run(new ByteArrayInputStream(slengCode));
        return reverser.getSlengReversed();
    }

    /**
     * Bounds of the x-scale band, both inclusive, in which sharpen passes its amount unchanged.
     */
    private static final double SHARPEN_LOWER_LIMIT = .75;
    private static final double SHARPEN_UPPER_LIMIT = 1.25;

    private static double roundDown(double num) {

        // A fraction of at most one half rounds down, a larger one rounds to nearest, which is up;
        // e.g. 2.5 gives 2, 2.51 gives 3, and -1.5 gives -2 because its floor is -2 with fraction
        // 0.5.
        double flooredNum = Math.floor(num);
        double decimalComponent = Math.abs(num - flooredNum);
        if (decimalComponent <= 0.5) {
            return flooredNum;
        }
        return Math.round(num);
    }
}
