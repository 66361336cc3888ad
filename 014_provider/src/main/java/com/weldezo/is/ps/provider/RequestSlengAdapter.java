/*
 * Wraps one SlengCodeGenerator and forwards each command to it unchanged, while keeping counters
 * beside it. It counts the bases, the layers, and the stack positions marked as global base, base
 * layer and work layer. Commands that open, embed, duplicate or clone a layer add one layer; drop,
 * merge and mask remove one; pushBase and openBase add a base, popBase and dropBase remove one.
 * After each such change the global base and base layer offsets are recomputed into the public
 * fields, so callers read current offsets without recounting. getCode hands back what the
 * generator holds.
 */
package com.weldezo.is.ps.provider;

import com.weldezo.is.sleng.BlendModeEnum;
import com.weldezo.is.sleng.CacheStorageEnum;
import com.weldezo.is.sleng.Color;
import com.weldezo.is.sleng.ColorConvertOptions;
import com.weldezo.is.sleng.ColorProfileSet;
import com.weldezo.is.sleng.ColorSpace;
import com.weldezo.is.sleng.ColorSpec;
import com.weldezo.is.sleng.CompEnum;
import com.weldezo.is.sleng.DigimarcId;
import com.weldezo.is.sleng.DigimarcInfo;
import com.weldezo.is.sleng.FitModeEnum;
import com.weldezo.is.sleng.HotSpot;
import com.weldezo.is.sleng.ImageAccessException;
import com.weldezo.is.sleng.JpegProgressiveScanEnum;
import com.weldezo.is.sleng.MergeOrderEnum;
import com.weldezo.is.sleng.NamedPaths;
import com.weldezo.is.sleng.NoiseDistributionEnum;
import com.weldezo.is.sleng.PathAttrSpec;
import com.weldezo.is.sleng.PerspectiveQuad;
import com.weldezo.is.sleng.QuantizeColorDitherEnum;
import com.weldezo.is.sleng.QuantizeColorPaletteTypeEnum;
import com.weldezo.is.sleng.QuantizeColorSet;
import com.weldezo.is.sleng.ResamplingModeEnum;
import com.weldezo.is.sleng.ScaleEnum;
import com.weldezo.is.sleng.SlengCodeGenerator;
import com.weldezo.is.sleng.Text;
import com.weldezo.is.sleng.TextAttrSpec;
import com.weldezo.is.sleng.ViewProps;
import com.weldezo.is.util.Size;

import java.net.URL;

import org.jetbrains.annotations.NotNull;

/**
 * The SLENG code generator as RequestProcessor drives it: the commands pass to the generator, and
 * the adapter follows the depth of the layer and base stacks so that the global base, the base
 * layer (the layer later layers merge into) and the work layer can be addressed by offset.
 * <p/>
 * Layer offsets count down from the top layer, 0, as createBase and cloneLayer take them. Base
 * offsets count down from the base beneath the top one, as loadBase, storeBase and alignBase take
 * them. setGlobalSpace marks the base beneath the top as the global base; setBaseLayer and
 * setWorkLayer mark the top layer.
 */
public class RequestSlengAdapter {

    /**
     * All commands end up here; the adapter builds no code of its own.
     */
    @NotNull
    private final SlengCodeGenerator generator;

    /**
     * globalBaseOffset() and baseLayerOffset() as they stand after the latest command.
     */
    public int offsetToGlobalBase;
    /**
     * Like offsetToGlobalBase, refreshed after every change of the layer or base count and after
     * setGlobalSpace and setBaseLayer, but not after setWorkLayer, which changes neither value.
     */
    public int offsetToBaseLayer;

    // the Engine starts with one base
    private int bases = 1;
    /**
     * Layers on the stack; starts at 0 and follows opened() and closed().
     */
    private int layers;
    /**
     * Index of the global base counted from the bottom of the base stack; 0 until setGlobalSpace
     * runs.
     */
    private int globalBase;
    /**
     * Index of the base layer counted from the bottom layer; 0 until setBaseLayer runs.
     */
    private int baseLayer;
    /**
     * Index of the work layer from the bottom; read only by workLayerOffset.
     */
    private int workLayer;

    public RequestSlengAdapter(@NotNull SlengCodeGenerator generator) {
        this.generator = generator;
    }

    @NotNull
    public byte[] getCode() {
        // Returns the generator's code as it stands; the adapter keeps no copy.
        return generator.getCode();
    }

    public int globalBaseOffset() {
        // Distance from the base beneath the top to the global base. Example: if setGlobalSpace
        // ran when bases was 2, globalBase is 0; after one more pushBase bases is 3 and this
        // returns 3 - 2 - 0 = 1.
        return bases - 2 - globalBase;
    }

    public int baseLayerOffset() {
        // Distance from the top layer to the base layer. Example: setBaseLayer with two layers
        // open stores 1; after two more opens layers is 4 and this returns 4 - 1 - 1 = 2.
        return layers - 1 - baseLayer;
    }

    public int workLayerOffset() {
        // Same arithmetic as baseLayerOffset but for the work layer, computed on each call rather
        // than cached in a field.
        return layers - 1 - workLayer;
    }

    public void setGlobalSpace() {
        // bases - 2 is the index of the base beneath the top, so the marked base has offset 0
        // right after this call.
        globalBase = bases - 2;
        update();
    }

    public void setBaseLayer() {
        // Marks the current top layer, so baseLayerOffset is 0 until more layers open.
        baseLayer = layers - 1;
        update();
    }

    public void setWorkLayer() {
        // No update() here: only workLayerOffset reads workLayer, and its value is not cached.
        workLayer = layers - 1;
    }

    // output settings

    public void comment(String comment) {
        // Output settings only configure the generator; they change no stack count, so the
        // counters are left alone.
        generator.comment(comment);
    }

    public void debug() {
        generator.debug();
    }

    public void setViewProps(@NotNull ViewProps viewProps) {
        generator.setViewProps(viewProps);
    }

    public void setJpegSize(int jpegSize) {
        generator.setJpegSize(jpegSize);
    }

    public void setJpegProgressiveScanType(JpegProgressiveScanEnum scanType) {
        generator.setJpegProgressiveScanType(scanType);
    }

    public void setResamplingSpec(ResamplingModeEnum resMode, double resPrefilter) {
        generator.setResamplingSpec(resMode, resPrefilter);
    }

    public void setDigimarcProps(DigimarcId digimarcId, DigimarcInfo digimarcInfo) {
        generator.setDigimarcProps(digimarcId, digimarcInfo);
    }

    public void setColormapped(boolean colormapped) {
        generator.setColormapped(colormapped);
    }

    public void setQuantizeColorProps(QuantizeColorPaletteTypeEnum palette, QuantizeColorDitherEnum dither,
                                      int colorCount, QuantizeColorSet colorSet) {
        generator.setQuantizeColorProps(palette, dither, colorCount, colorSet);
    }

    public void setDefaultOutputProfiles(@NotNull ColorProfileSet profiles) throws ImageAccessException {
        generator.setDefaultOutputProfiles(profiles);
    }

    public void setColorSpace(@NotNull ColorSpace colorSpace) throws ImageAccessException {
        generator.setColorSpace(colorSpace);
    }

    public void setColorConvertOptions(@NotNull ColorConvertOptions options) throws ImageAccessException {
        generator.setColorConvertOptions(options);
    }

    public void setDefaultInputProfiles(@NotNull ColorProfileSet profiles) throws ImageAccessException {
        generator.setDefaultInputProfiles(profiles);
    }

    public void setResolution(double resolution) throws ImageAccessException {
        generator.setResolution(resolution);
    }

    // bases

    public void createBase(int offset) {
        // createBase, loadBase, storeBase and alignBase address an existing base by offset and
        // leave the base count as it is.
        generator.createBase(offset);
    }

    public void loadBase(int offset) {
        generator.loadBase(offset);
    }

    public void storeBase(int offset) {
        generator.storeBase(offset);
    }

    public void alignBase(int offset) {
        generator.alignBase(offset);
    }

    public void pushBase() {
        generator.pushBase();
        // The count changes before update() so the cached offsets match the generator's new base
        // stack.
        bases++;
        update();
    }

    public void popBase() {
        generator.popBase();
        bases--;
        update();
    }

    public void openBase() {
        generator.openBase();
        // openBase grows the base stack just as pushBase does, and dropBase shrinks it just as
        // popBase does.
        bases++;
        update();
    }

    public void dropBase() {
        generator.dropBase();
        bases--;
        update();
    }

    public void norm() {
        // norm changes no count, so no offsets move.
        generator.norm();
    }

    // layers

    public void openImage(String path) throws ImageAccessException {
        // Every layer source, including embed, dup and cloneLayer below, counts as one new top
        // layer through opened().
        generator.openImage(path);
        opened();
    }

    public void openImage(String path, int width, int height) throws ImageAccessException {
        generator.openImage(path, width, height);
        opened();
    }

    public void openURL(URL url, boolean validation) throws ImageAccessException {
        generator.openURL(url, validation);
        opened();
    }

    public void embed(byte[] code, CacheStorageEnum cacheStorage, boolean cachePyramidLevels) throws ImageAccessException {
        generator.embed(code, cacheStorage, cachePyramidLevels);
        opened();
    }

    public void openSolid(double width, double height, ColorSpec color) throws ImageAccessException {
        generator.openSolid(width, height, color);
        opened();
    }

    public void openText(Size size, ColorSpec color, ColorSpec bgColor, Text text, TextAttrSpec textAttr,
                         PathAttrSpec pathAttr, ColorProfileSet inputProfiles, double xScale, double yScale)
            throws ImageAccessException {
        generator.openText(size, color, bgColor, text, textAttr, pathAttr, inputProfiles, xScale, yScale);
        opened();
    }

    public void dup() throws ImageAccessException {
        // dup copies the top layer, so the count grows even though no image is opened.
        generator.dup();
        opened();
    }

    public void cloneLayer(int offset) throws ImageAccessException {
        generator.cloneLayer(offset);
        opened();
    }

    public void drop() throws ImageAccessException {
        // drop, merge and mask each leave one layer fewer, so all three go through closed().
        generator.drop();
        closed();
    }

    public void merge(MergeOrderEnum order, BlendModeEnum blend, boolean subPixel) throws ImageAccessException {
        generator.merge(order, blend, subPixel);
        closed();
    }

    public void mask(boolean invert) throws ImageAccessException {
        generator.mask(invert);
        closed();
    }

    public void swap() {
        // swap, setLayer and peekLayer reorder or select layers without changing how many there
        // are, so the counters stay put and the marked positions keep their indexes even if the
        // layers under them move.
        generator.swap();
    }

    public void setLayer(int offset) {
        generator.setLayer(offset);
    }

    public void peekLayer(int offset) {
        generator.peekLayer(offset);
    }

    public void addHotSpot(HotSpot hotSpot) {
        generator.addHotSpot(hotSpot);
    }

    // ops on the top layer

    public void move(double x, double y) {
        // The operations from here on change the top layer's content only, never the layer or base
        // counts.
        generator.move(x, y);
    }

    public void crop(double x, double y, double width, double height, boolean subPixel) throws ImageAccessException {
        generator.crop(x, y, width, height, subPixel);
    }

    public void cropToContent() throws ImageAccessException {
        generator.cropToContent();
    }

    public void cropUnion(boolean subPixel) throws ImageAccessException {
        generator.cropUnion(subPixel);
    }

    public void extend(double left, double up, double right, double down) throws ImageAccessException {
        generator.extend(left, up, right, down);
    }

    public void clip(String path, boolean invert, double xScale, double yScale) throws ImageAccessException {
        generator.clip(path, invert, xScale, yScale);
    }

    public void clipNamedPath(NamedPaths paths, boolean invert) throws ImageAccessException {
        generator.clipNamedPath(paths, invert);
    }

    public void cropNamedPath(NamedPaths paths) throws ImageAccessException {
        generator.cropNamedPath(paths);
    }

    public void scale(double factor) throws ImageAccessException {
        generator.scale(factor);
    }

    public void scale(double xScale, double yScale) throws ImageAccessException {
        generator.scale(xScale, yScale);
    }

    public void scale(double width, double height, FitModeEnum fitMode, ScaleEnum scaleMode) throws ImageAccessException {
        generator.scale(width, height, fitMode, scaleMode);
    }

    public void rotate(double angle) throws ImageAccessException {
        generator.rotate(angle);
    }

    public void perspective(PerspectiveQuad quad, String renderSettings, boolean allowPrescaling, boolean preserveAnchor)
            throws ImageAccessException {
        generator.perspective(quad, renderSettings, allowPrescaling, preserveAnchor);
    }

    public void extractAlpha() throws ImageAccessException {
        generator.extractAlpha();
    }

    public void invert(CompEnum comp) throws ImageAccessException {
        generator.invert(comp);
    }

    public void opacity(double opacity) throws ImageAccessException {
        generator.opacity(opacity);
    }

    public void fillColor(Color color) {
        generator.fillColor(color);
    }

    public void hls(double hue, double lightness, double saturation) throws ImageAccessException {
        generator.hls(hue, lightness, saturation);
    }

    public void brightnessContrast(double brightness, double contrast) throws ImageAccessException {
        generator.brightnessContrast(brightness, contrast);
    }

    public void colorBalance(double red, double green, double blue) throws ImageAccessException {
        generator.colorBalance(red, green, blue);
    }

    public void colorize(Color color, boolean adjustBrightness, double contrast) throws ImageAccessException {
        generator.colorize(color, adjustBrightness, contrast);
    }

    public void colorize2(Color color) throws ImageAccessException {
        generator.colorize2(color);
    }

    public void blur(double radius) throws ImageAccessException {
        generator.blur(radius);
    }

    public void dilate(double radius) throws ImageAccessException {
        generator.dilate(radius);
    }

    public void dilateMask(double radius, boolean useSameRadiusAtAllScales) throws ImageAccessException {
        generator.dilateMask(radius, useSameRadiusAtAllScales);
    }

    public void addNoise(int amount, NoiseDistributionEnum distribution, boolean grayscale) throws ImageAccessException {
        generator.addNoise(amount, distribution, grayscale);
    }

    public void sharpen(double amount) throws ImageAccessException {
        generator.sharpen(amount);
    }

    public void unsharpMask(double amount, double radius, double threshold, boolean lightnessOnly)
            throws ImageAccessException {
        generator.unsharpMask(amount, radius, threshold, lightnessOnly);
    }

    public void unsharpMaskSameRadius(double amount, double radius, double threshold, boolean lightnessOnly,
                                      boolean useSameParametersAtAllScales) throws ImageAccessException {
        generator.unsharpMaskSameRadius(amount, radius, threshold, lightnessOnly, useSameParametersAtAllScales);
    }

    private void opened() {
        // Called after the generator call returns, so a command that throws ImageAccessException
        // leaves the count unchanged.
        layers++;
        update();
    }

    private void closed() {
        // Example: with layers 3 and baseLayer 0 the base layer offset is 2; a merge lowers layers
        // to 2 and the offset to 1.
        layers--;
        update();
    }

    private void update() {
        // Recomputes both cached fields from the current counters, keeping them equal to what the
        // offset methods would return.
        offsetToGlobalBase = globalBaseOffset();
        offsetToBaseLayer = baseLayerOffset();
    }
}
