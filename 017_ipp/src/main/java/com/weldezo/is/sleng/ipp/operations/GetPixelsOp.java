/*
 * Fetches a rectangle of rendered pixels for one image state and view and returns the raster data
 * from the response. Callers construct it with a state, a rectangle and a scale, and may adjust
 * dpi, interpolation, format, color model and alpha through the chained setters. execute then
 * builds a single ReqImageRect and sends it. The defaults are 72x72 dpi, PNG, RGB, alpha on and
 * power-of-two interpolation off.
 */
package com.weldezo.is.sleng.ipp.operations;

import com.weldezo.is.ipp.messages.IppImageRectAddr;
import com.weldezo.is.ipp.messages.IppProp;
import com.weldezo.is.ipp.messages.IppPropInt;
import com.weldezo.is.ipp.messages.IppRect;
import com.weldezo.is.ipp.messages.ReqImageRect;
import com.weldezo.is.ipp.messages.ResImageRect;
import com.weldezo.is.sleng.ColorSpaceEnum;
import com.weldezo.is.sleng.ResponseFormatEnum;
import com.weldezo.is.sleng.ipp.IppAccessException;
import com.weldezo.is.sleng.ipp.IppColorSpaceMap;
import com.weldezo.is.sleng.ipp.IppConnection;
import com.weldezo.is.sleng.ipp.IppFormatMap;
import com.weldezo.is.util.Rect;
import com.weldezo.is.util.RectInt;
import com.weldezo.is.util.Size;

import org.jetbrains.annotations.NotNull;

public class GetPixelsOp implements SlengOp<byte[]> {

    @NotNull
    private final ImageState state;
    @NotNull
    private final Rect rect;
    private final double scale;
    private boolean doAlpha = true;
    @NotNull
    private Size dpi = Size.size(72.0, 72.0);
    private boolean interpP2 = false;
    private ResponseFormatEnum format = ResponseFormatEnum.PNG;
    private ColorSpaceEnum colorModel = ColorSpaceEnum.RGB;

    /**
     * The constructor is package-private, so only code in the operations package can create
     * instances.
     */
    GetPixelsOp(@NotNull final ImageState state, @NotNull final Rect rect, final double scale) {
        this.state = state;
        this.rect = rect;
        this.scale = scale;
    }

    /**
     * The setters mutate this instance and return it for chaining. Their values are read only
     * inside execute, so a change made after one execute affects only later calls.
     */
    @NotNull
    public GetPixelsOp dpi(@NotNull final Size dpi) {
        this.dpi = dpi;
        return this;
    }

    @NotNull
    public GetPixelsOp interpolatePower2(final boolean interpP2) {
        this.interpP2 = interpP2;
        return this;
    }

    @NotNull
    public GetPixelsOp format(@NotNull final ResponseFormatEnum format) {
        this.format = format;
        return this;
    }

    @NotNull
    public GetPixelsOp colorModel(@NotNull final ColorSpaceEnum colorModel) {
        this.colorModel = colorModel;
        return this;
    }

    @NotNull
    public GetPixelsOp doAlpha(final boolean doAlpha) {
        this.doAlpha = doAlpha;
        return this;
    }

    @Override
    @NotNull
    public byte[] execute(@NotNull final IppConnection connection) throws IppAccessException {
        final int viewId = state.viewId;
        final int stateId = state.stateId;

        // The rectangle is rounded to integers with roundToInt before being sent, so any
        // fractional coordinates are lost.
        final RectInt r = rect.roundToInt();
        final IppRect ippRect = new IppRect(r.x, r.y, r.width, r.height);
        final IppImageRectAddr addr = new IppImageRectAddr(ippRect, scale);

        // The format and color model are translated through their mapping classes, and alpha is
        // sent as 1 or 0.
        final IppProp[] props = {
                new IppPropInt(65798, IppFormatMap.slengToIpp(format)),
                new IppPropInt(65796, IppColorSpaceMap.slengToColorModel(colorModel)),
                new IppPropInt(65802, doAlpha ? 1 : 0),
        };

        // dpi goes out as separate width and height values; the first and last arguments are
        // passed as 0.
        final ReqImageRect request = new ReqImageRect(0, viewId, stateId, addr, dpi.width, dpi.height,
                props, interpP2, 0);

        final ResImageRect response = connection.send(request);

        // Only the raster bytes are returned; everything else in the response is discarded.
        return (response.rect()).raster().data();
    }
}
