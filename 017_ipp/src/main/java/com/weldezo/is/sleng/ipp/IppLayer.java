package com.weldezo.is.sleng.ipp;

import com.weldezo.is.ipp.messages.ReqImageOpMerge;
import com.weldezo.is.ipp.messages.ReqImageOpOpacity;
import com.weldezo.is.sleng.BlendModeEnum;
import com.weldezo.is.sleng.Color;
import com.weldezo.is.sleng.DigimarcId;
import com.weldezo.is.sleng.DigimarcInfo;
import com.weldezo.is.sleng.ImageAccess;
import com.weldezo.is.sleng.ImageAccessException;
import com.weldezo.is.sleng.JpegProgressiveScanEnum;
import com.weldezo.is.sleng.Layer;
import com.weldezo.is.sleng.MergeOrderEnum;
import com.weldezo.is.sleng.QuantizeSpec;
import com.weldezo.is.sleng.ViewProps;
import com.weldezo.is.sleng.ipp.ir.IppRenderState;
import com.weldezo.is.sleng.ir.RenderState;
import com.weldezo.is.util.Rect;
import com.weldezo.is.util.callbacks.Option;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The layer of the LAYER factory: a view of the image server whose geometry
 * RectLayerUsingImageServerAccess keeps, with the fill colour and the pixel ops the image server
 * does on the view.
 */
class IppLayer extends RectLayerUsingImageServerAccess {

    IppLayer(@NotNull IppImageServer imageServer, @NotNull IppImageAccess imageAccess) {
        super(imageServer, imageAccess);
    }

    private IppLayer(@NotNull IppLayer src, @NotNull IppImageAccess newImageAccess) {
        super(src, newImageAccess);
    }

    @NotNull
    @Override
    public Layer duplicate() throws ImageAccessException {
        return new IppLayer(this, getBuffer().copy());
    }

    /**
     * The colour of the pixels that crops beyond the buffer and rotations add.
     */
    @Override
    public void setFillColor(@NotNull Color color) {
        fillColor = color;
    }

    /**
     * The buffer is cropped to the layer's rect and takes the output settings.
     */
    @NotNull
    @Override
    public ImageAccess getImageAccess(@NotNull ViewProps viewProps, int jpegSize, JpegProgressiveScanEnum progressiveScanType,
                                      boolean doColormapped, @Nullable DigimarcId digimarcId, @Nullable DigimarcInfo digimarcInfo,
                                      @Nullable QuantizeSpec quantizeSpec, @NotNull Option<RenderState> renderState) throws ImageAccessException {
        final Rect rect = getRect();
        crop(rect.x, rect.y, rect.width, rect.height, false);
        final IppImageAccess image = getBuffer();
        image.setViewProps(viewProps);
        image.setJpegSize(jpegSize);
        image.setJpegProgressiveScanType(progressiveScanType);
        image.setColormapped(doColormapped);
        if (digimarcId != null && digimarcInfo != null) {
            image.setDigimarcProps(digimarcId, digimarcInfo);
        }
        if (quantizeSpec != null) {
            image.setQuantizeColorProps(quantizeSpec);
        }
        for (RenderState state : renderState) {
            image.setRenderState((IppRenderState) state);
        }
        return image;
    }

    /**
     * The other layer's buffer is placed where it lies over this one's; order and blend mode are
     * sent as 0x0002xxxx codes in their enum order.
     */
    @Override
    public void merge(@NotNull Layer layer, @NotNull MergeOrderEnum order, @NotNull BlendModeEnum blendMode, boolean subPixel)
            throws ImageAccessException {
        final IppImageAccess image = getBuffer();
        final IppLayer source = (IppLayer) layer;
        final IppImageAccess sourceImage = source.getBuffer();
        final Rect rect = getPaintedRect();
        final Rect sourceRect = source.getPaintedRect();
        double x = sourceRect.x - rect.x;
        double y = sourceRect.y - rect.y;
        if (!subPixel) {
            x = Math.round(x);
            y = Math.round(y);
        }
        image.applyOp(new ReqImageOpMerge(0, image.getViewId(), sourceImage.getViewId(), x, y,
                                          0x00020000 + order.ordinal(), 0x00020000 + blendMode.ordinal(), 0));
    }

    @Override
    public void opacity(double amount) throws ImageAccessException {
        final IppImageAccess image = getBuffer();
        image.applyOp(new ReqImageOpOpacity(0, image.getViewId(), amount, 0));
    }

    /**
     * The view with any pending scale applied, so that the painted rect is current.
     */
    @NotNull
    private IppImageAccess getBuffer() throws ImageAccessException {
        return (IppImageAccess) getImageAccess();
    }
}
