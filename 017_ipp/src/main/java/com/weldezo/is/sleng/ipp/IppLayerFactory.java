/*
 * Creates layers from image paths, URLs, solid colours, text, SVG and FXG documents, along with
 * render states, all through one image server. Most creators open a view and pass it to
 * createLayer. For the LAYER type, createLayer keeps the view in an IppLayer; for the other types
 * it reads the view's size, disposes the view and returns a RectLayer or HotSpotLayer. Solid
 * colour layers of the RECT and HOTSPOTS types never touch the server.
 */
package com.weldezo.is.sleng.ipp;

import com.weldezo.is.ipp.messages.IppImageAnchorUrl;
import com.weldezo.is.ipp.messages.IppProp;
import com.weldezo.is.ipp.messages.IppPropByteArray;
import com.weldezo.is.ipp.messages.IppPropDouble;
import com.weldezo.is.ipp.messages.IppPropId;
import com.weldezo.is.ipp.messages.IppPropInt;
import com.weldezo.is.sleng.CacheEnum;
import com.weldezo.is.sleng.Color;
import com.weldezo.is.sleng.ColorProcessor;
import com.weldezo.is.sleng.ColorProfileInfo;
import com.weldezo.is.sleng.ColorProfileSet;
import com.weldezo.is.sleng.ColorSpace;
import com.weldezo.is.sleng.FXGContext;
import com.weldezo.is.sleng.ImageAccessException;
import com.weldezo.is.sleng.Layer;
import com.weldezo.is.sleng.LayerFactory;
import com.weldezo.is.sleng.LayerFactoryTypeEnum;
import com.weldezo.is.sleng.PathAttrSpec;
import com.weldezo.is.sleng.Text;
import com.weldezo.is.sleng.TextAttrSpec;
import com.weldezo.is.sleng.ipp.ir.IppRenderState;
import com.weldezo.is.sleng.ipp.ir.IppRenderStateImpl;
import com.weldezo.is.sleng.ipp.operations.TextOp;
import com.weldezo.is.sleng.ir.RenderState;
import com.weldezo.is.util.Size;
import com.weldezo.is.util.SizeInt;

import java.net.URL;

import org.jetbrains.annotations.NotNull;

/**
 * Makes the layers of one LayerFactoryTypeEnum on an image server: views of the server for LAYER;
 * for RECT and HOTSPOTS, layers of the size the server gives an image or a text, without pixels.
 */
class IppLayerFactory implements LayerFactory {

    /**
     * This single empty array is shared by every open that needs no extra props.
     */
    private static final IppProp[] NO_PROPS = new IppProp[0];

    @NotNull
    private final IppImageServer imageServer;
    @NotNull
    private final LayerFactoryTypeEnum type;

    IppLayerFactory(@NotNull IppImageServer imageServer, @NotNull LayerFactoryTypeEnum type) {
        this.imageServer = imageServer;
        this.type = type;
    }

    @NotNull
    public Layer createImageLayer(@NotNull String path, boolean validation) throws ImageAccessException {
        // This uses the same anchor conversion as createIrVignetteLayer, with the flag false
        // instead of true.
        return createLayer(imageServer.openImage(ImageAnchorFactory.toIppImageAnchor(path, false), NO_PROPS));
    }

    /**
     * The image is opened at the density, in dpi.
     */
    @NotNull
    public Layer createImageLayer(int density, int dpiThreshold, @NotNull String path) throws ImageAccessException {
        // The one density is set on both the XDpi and YDpi props.
        final IppProp[] props = {new IppPropDouble(IppPropId.XDpi, density), new IppPropDouble(IppPropId.YDpi, density)};
        return createLayer(imageServer.openImage(ImageAnchorFactory.toIppImageAnchor(path, false), props));
    }

    @NotNull
    public Layer createImageLayer(@NotNull URL url, @NotNull CacheEnum cacheSetting, boolean validation) throws ImageAccessException {
        // URL anchors carry the validation flag and the cache setting to the server.
        return createLayer(imageServer.openImage(new IppImageAnchorUrl(url.toString(), validation, cacheSetting), NO_PROPS));
    }

    @NotNull
    public Layer createSolidColorLayer(double width, double height, @NotNull Color color) throws ImageAccessException {
        // RECT and HOTSPOTS keep the fractional size and ignore the colour. LAYER opens a solid
        // view of the size rounded to whole pixels.
        final Size size = Size.size(width, height);
        switch (type) {
            case RECT:
                return new RectLayer(size);
            case HOTSPOTS:
                return new HotSpotLayer(size);
            default:
                return new IppLayer(imageServer, imageServer.openSolid(size.roundToInt(), color));
        }
    }

    @NotNull
    public Layer createIrVignetteLayer(@NotNull String vignette) throws ImageAccessException {
        return createLayer(imageServer.openImage(ImageAnchorFactory.toIppImageAnchor(vignette, true), NO_PROPS));
    }

    @NotNull
    public Layer createTextLayer(@NotNull Size size, @NotNull Color color, @NotNull Color bgColor, @NotNull Text text,
                                 @NotNull TextAttrSpec attributes, @NotNull PathAttrSpec pathAttributes,
                                 @NotNull ColorProcessor colorProcessor, @NotNull ColorProfileSet inputProfiles,
                                 double xScale, double yScale) throws ImageAccessException {
        // the server gives point text the size of the text
        final SizeInt viewSize = SizeInt.sizeInt(Math.max(1, (int) Math.ceil(size.width)), Math.max(1, (int) Math.ceil(size.height)));
        // The view is rounded up and kept to at least 1x1, e.g. 10.2 by 0 becomes 11 by 1, and it
        // starts as Color.CLEAR.
        final IppImageAccess image = imageServer.openSolid(viewSize, Color.CLEAR);
        try {
            // The text op returns a new server state, which replaces the view's state.
            image.setState(imageServer.applyOp(new TextOp(image.getState(), color, bgColor, text, attributes, pathAttributes,
                                                          inputProfiles, colorProcessor.getWorkingProfiles(),
                                                          colorProcessor.getConvertOptions(), xScale, yScale)));
        } catch (IppAccessException e) {
            // On an IppAccessException the view is disposed before rethrowing, so the failed view
            // is not kept.
            image.dispose();
            throw e;
        }
        // For RECT and HOTSPOTS, only the size of the view after the text op is kept.
        return createLayer(image);
    }

    /**
     * The image server opens the document as the FXG server rendered it.
     */
    @NotNull
    public Layer createFxgLayer(@NotNull FXGContext context, @NotNull String id, @NotNull String name,
                                @NotNull ColorSpace colorSpace) throws ImageAccessException {
        // This opens the URL with caching on and validation off.
        return createImageLayer(context.getImageURL(), CacheEnum.ON, false);
    }

    /**
     * The image server opens the document (the SvgDocument prop of the view, whose anchor is its
     * id) rasterized at width by height pixels (0: the document's size) and xScale by yScale ppi.
     */
    @NotNull
    public Layer createSvgLayer(double width, double height, @NotNull String svgId, @NotNull byte[] document,
                                double xScale, double yScale) throws ImageAccessException {
        // Width and height are rounded up, e.g. 99.1 becomes 100.
        final IppProp[] props = {new IppPropByteArray(IppPropId.SvgDocument, document),
                new IppPropInt(IppPropId.XDim, (int) Math.ceil(width)), new IppPropInt(IppPropId.YDim, (int) Math.ceil(height)),
                new IppPropDouble(IppPropId.XDpi, xScale), new IppPropDouble(IppPropId.YDpi, yScale)};
        return createLayer(imageServer.openImage(ImageAnchorFactory.toIppImageAnchor(svgId, false), props));
    }

    /**
     * A render state on the image server over the vignette's view (of a LAYER factory).
     */
    @NotNull
    public RenderState createRenderState(@NotNull Layer vignetteLayer) throws ImageAccessException {
        // No previous render state is passed in this overload.
        return IppRenderStateImpl.createRenderState(imageServer, vignetteLayer, null);
    }

    @NotNull
    public RenderState createRenderState(@NotNull Layer vignetteLayer, @NotNull RenderState previousRenderState)
            throws ImageAccessException {
        // The previous state must be an IppRenderState for the cast to succeed.
        return IppRenderStateImpl.createRenderState(imageServer, vignetteLayer, (IppRenderState) previousRenderState);
    }

    @NotNull
    public ColorProfileInfo getProfileInfo(@NotNull String profile) throws ImageAccessException {
        return imageServer.getProfileInfo(profile);
    }

    /**
     * RECT and HOTSPOTS keep only the size of the view, which is closed.
     */
    @NotNull
    private Layer createLayer(@NotNull IppImageAccess image) {
        // Only LAYER keeps the view open, and the new layer then holds it.
        if (type == LayerFactoryTypeEnum.LAYER) {
            return new IppLayer(imageServer, image);
        }
        final SizeInt size = image.getSize();
        // The size is read before dispose, because the view is closed afterwards.
        image.dispose();
        return type == LayerFactoryTypeEnum.RECT ? new RectLayer(size) : new HotSpotLayer(size);
    }
}
