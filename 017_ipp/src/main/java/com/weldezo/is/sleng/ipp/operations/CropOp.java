/*
 * Sends one crop request for the state's view and returns that view in the state and size the
 * server answers.
 */
package com.weldezo.is.sleng.ipp.operations;

import com.weldezo.is.ipp.messages.ReqImageOpCrop;
import com.weldezo.is.ipp.messages.ResImageOp;
import com.weldezo.is.sleng.Color;
import com.weldezo.is.sleng.ipp.IppAccessException;
import com.weldezo.is.sleng.ipp.IppConnection;
import com.weldezo.is.sleng.ipp.Util;
import com.weldezo.is.util.Rect;

import org.jetbrains.annotations.NotNull;

/**
 * Crops a view to a rectangle of its pixels; where the rectangle reaches beyond the view, it is
 * extended with the fill colour.
 */
public class CropOp implements SlengOp<ImageState> {

    @NotNull
    private final ImageState state;
    @NotNull
    private final Rect bufferRect;
    @NotNull
    private final Color fill;
    private final boolean subPixel;

    public CropOp(@NotNull ImageState state, @NotNull Rect bufferRect, @NotNull Color fill, boolean subPixel) {
        this.state = state;
        this.bufferRect = bufferRect;
        this.fill = fill;
        this.subPixel = subPixel;
    }

    @NotNull
    @Override
    public ImageState execute(@NotNull IppConnection connection) throws IppAccessException {
        // The rectangle's double coordinates are sent as they are, and subPixel is passed through.
        // Util.toIppPixel converts the fill colour to the server's pixel form.
        final ResImageOp response = connection.send(new ReqImageOpCrop(0, state.viewId, bufferRect.x, bufferRect.y,
                bufferRect.width, bufferRect.height, Util.toIppPixel(fill), subPixel, 0));
        // The old state object is left unchanged, so callers must use the returned one for the
        // next op.
        return state.withState(response.stateId(), response.width(), response.height());
    }
}
