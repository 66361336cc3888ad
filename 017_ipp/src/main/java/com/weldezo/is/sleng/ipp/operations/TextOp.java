/*
 * Collects the text props from AbstractTextOp, adds the text and background colours, and sends a
 * single text request that renders into the state's view. The result is the view's new state with
 * the size the server reports.
 */
package com.weldezo.is.sleng.ipp.operations;

import com.weldezo.is.ipp.messages.IppProp;
import com.weldezo.is.ipp.messages.IppPropId;
import com.weldezo.is.ipp.messages.IppPropPixel;
import com.weldezo.is.ipp.messages.ReqImageOpText;
import com.weldezo.is.ipp.messages.ResImageOp;
import com.weldezo.is.sleng.Color;
import com.weldezo.is.sleng.ColorConvertOptions;
import com.weldezo.is.sleng.ColorProfileSet;
import com.weldezo.is.sleng.PathAttrSpec;
import com.weldezo.is.sleng.Text;
import com.weldezo.is.sleng.TextAttrSpec;
import com.weldezo.is.sleng.TextRendererEnum;
import com.weldezo.is.sleng.ipp.IppAccessException;
import com.weldezo.is.sleng.ipp.IppConnection;
import com.weldezo.is.sleng.ipp.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Renders text into a view in its colour on its background colour. FreeType text has no text frame
 * of the layout engines: the server lays it out as point text. Point text gives the view the size
 * of the text.
 */
public class TextOp extends AbstractTextOp<ImageState> {
    @NotNull
    private final ImageState state;
    @NotNull
    private final Color color;
    @NotNull
    private final Color bgColor;

    public TextOp(@NotNull ImageState state, @NotNull Color color, @NotNull Color bgColor, @NotNull Text text,
                  @NotNull TextAttrSpec attributes, @NotNull PathAttrSpec pathAttributes,
                  @NotNull ColorProfileSet inputProfiles, @NotNull ColorProfileSet outputProfiles,
                  @NotNull ColorConvertOptions colorConvertOptions, double xScale, double yScale) {
        // AbstractTextOp holds the text, attributes, profiles and scales, and it supplies the RTF,
        // fonts, frame and props that execute reads.
        super(text, attributes, pathAttributes, inputProfiles, outputProfiles, colorConvertOptions, xScale, yScale);
        this.state = state;
        this.color = color;
        this.bgColor = bgColor;
    }

    @NotNull
    @Override
    public ImageState execute(@NotNull IppConnection connection) throws IppAccessException {
        // The props are copied into an ArrayList because Arrays.asList alone is fixed-size and the
        // two colour props must be appended.
        final List<IppProp> props = new ArrayList<>(Arrays.asList(getIppProps()));
        // Both colour props are added after the inherited props.
        props.add(new IppPropPixel(IppPropId.TextColor, Util.toIppPixel(color)));
        props.add(new IppPropPixel(IppPropId.TextBgColor, Util.toIppPixel(bgColor)));
        // The arguments go in this order: RTF text, default font, x and y scale, fonts, the text
        // frame or null, then the props.
        final ResImageOp response = connection.send(new ReqImageOpText(
                0, state.viewId, getRtfText(), getDefaultFont(), getXScale(), getYScale(), getIppFonts(),
                getRenderer() == TextRendererEnum.FREE_TYPE ? null : getIppTextFrame(),
                props.toArray(new IppProp[props.size()]), 0));
        // The size is taken from the answer, because rendering text can change the view's size.
        return state.withState(response.stateId(), response.width(), response.height());
    }
}
