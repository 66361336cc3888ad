/*
 * Base for text-rendering operations that turns a Text, together with its attribute, path and
 * color settings, into the pieces an IPP text request needs. The constructor captures the Text's
 * content, default font and renderer, plus its font map passed through CollectionUtil.copy.
 * Subclasses call getIppProps, getIppFonts and getIppTextFrame to build a flat property array, one
 * font record per font-map entry, and a text-frame description. None of these builders modifies
 * the object, so they can be called in any order and more than once.
 */
package com.weldezo.is.sleng.ipp.operations;

import com.weldezo.is.ipp.messages.IppAteTextFrame;
import com.weldezo.is.ipp.messages.IppFont;
import com.weldezo.is.ipp.messages.IppMat3x2;
import com.weldezo.is.ipp.messages.IppProp;
import com.weldezo.is.ipp.messages.IppPropDouble;
import com.weldezo.is.ipp.messages.IppPropInt;
import com.weldezo.is.ipp.messages.IppPropString;
import com.weldezo.is.sleng.ColorConvertOptions;
import com.weldezo.is.sleng.ColorProfileSet;
import com.weldezo.is.sleng.ColorSpaceEnum;
import com.weldezo.is.sleng.FontId;
import com.weldezo.is.sleng.FontSpec;
import com.weldezo.is.sleng.PathAttrSpec;
import com.weldezo.is.sleng.Text;
import com.weldezo.is.sleng.TextAttrSpec;
import com.weldezo.is.sleng.TextPathFlowOrientationEnum;
import com.weldezo.is.sleng.TextRendererEnum;
import com.weldezo.is.sleng.TextWrapModeEnum;
import com.weldezo.is.sleng.ipp.IppAteFlowTypeMap;
import com.weldezo.is.sleng.ipp.IppAteLayoutMap;
import com.weldezo.is.sleng.ipp.IppRenderIntentMap;
import com.weldezo.is.util.collections.CollectionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractTextOp<R> implements SlengOp<R> {
    @NotNull
    private final String rtfText;
    @NotNull
    private final String defaultFont;
    @NotNull
    private final Map<FontId, FontSpec> fontMap;
    @NotNull
    private final TextRendererEnum renderer;
    @NotNull
    private final TextAttrSpec attributes;
    @NotNull
    private final PathAttrSpec pathAttributes;
    @NotNull
    private final ColorProfileSet outputProfiles;
    @NotNull
    private final ColorProfileSet inputProfiles;
    @NotNull
    private final ColorConvertOptions colorConvertOptions;
    /**
     * The scale factors are only stored and exposed by the getters; none of the request builders
     * here read them.
     */
    private double xScale;
    private double yScale;

    protected AbstractTextOp(@NotNull final Text text, @NotNull TextAttrSpec attributes,
                             @NotNull final PathAttrSpec pathAttributes, @NotNull final ColorProfileSet inputProfiles,
                             @NotNull final ColorProfileSet outputProfiles,
                             @NotNull final ColorConvertOptions colorConvertOptions, final double xScale,
                             final double yScale) {
        this.rtfText = text.getText();
        this.defaultFont = text.getDefaultFont();
        this.fontMap = CollectionUtil.copy(text.getFontMap());
        this.renderer = text.getRenderer();
        this.attributes = attributes;
        this.pathAttributes = pathAttributes;
        this.outputProfiles = outputProfiles;
        this.inputProfiles = inputProfiles;
        this.colorConvertOptions = colorConvertOptions;
        this.xScale = xScale;
        this.yScale = yScale;
    }

    @NotNull
    public TextRendererEnum getRenderer() {
        return this.renderer;
    }

    @NotNull
    public String getRtfText() {
        return rtfText;
    }

    @NotNull
    public String getDefaultFont() {
        return defaultFont;
    }

    public double getXScale() {
        return xScale;
    }

    public double getYScale() {
        return yScale;
    }

    /**
     * Builds the list in a fixed order: twelve attribute props, then up to three output-profile
     * and three input-profile strings, then three color-conversion props. Profiles are added only
     * when present, so the array holds between 15 and 21 entries.
     */
    protected IppProp[] getIppProps() {
        final List<IppProp> props = new ArrayList<>();

        props.add(new IppPropInt(3145733, attributes.antialias.ippType));
        // The same dpi value is sent under two separate ids.
        props.add(new IppPropDouble(3145735, attributes.dpi));
        props.add(new IppPropDouble(3145736, attributes.dpi));
        // fitMode is sent as its enum ordinal, so reordering that enum's constants changes the
        // value sent.
        props.add(new IppPropInt(3145737, attributes.fitMode.ordinal()));
        // wrapMode is split into two flags: the first is 0 only for OFF and the second is 0 only
        // for WRAP_ON_WORD. OFF therefore sends (0,1), WRAP_ON_WORD sends (1,0), and any other
        // mode sends (1,1).
        props.add(new IppPropInt(3145741, attributes.wrapMode == TextWrapModeEnum.OFF ? 0 : 1));
        props.add(new IppPropInt(3145743, attributes.wrapMode == TextWrapModeEnum.WRAP_ON_WORD ? 0 : 1));
        props.add(new IppPropInt(3145742, attributes.synthesizeFonts ? 1 : 0));
        props.add(new IppPropInt(3145744, attributes.ignoreLeadingAndTrailingParagraphs ? 1 : 0));
        props.add(new IppPropInt(3145747, attributes.allowVerticalAlignment ? 1 : 0));
        props.add(new IppPropInt(3145748, attributes.allowCopyFitting ? 1 : 0));
        props.add(new IppPropInt(3145745, attributes.applyXInsetMargin ? 1 : 0));
        props.add(new IppPropInt(3145746, attributes.applyYInsetMargin ? 1 : 0));

        // A color space with no profile in the set is skipped rather than sent as an empty string.
        addIppProfileProp(props, 3145738, outputProfiles, ColorSpaceEnum.RGB);
        addIppProfileProp(props, 3145739, outputProfiles, ColorSpaceEnum.CMYK);
        addIppProfileProp(props, 3145740, outputProfiles, ColorSpaceEnum.GRAY);

        addIppProfileProp(props, 3145749, inputProfiles, ColorSpaceEnum.RGB);
        addIppProfileProp(props, 3145750, inputProfiles, ColorSpaceEnum.CMYK);
        addIppProfileProp(props, 3145751, inputProfiles, ColorSpaceEnum.GRAY);

        // The render intent is translated through IppRenderIntentMap, and the two boolean options
        // are encoded as 1 or 0.
        props.add(new IppPropInt(3145752, IppRenderIntentMap.slengToIpp(this.colorConvertOptions.getRenderIntent())));
        props.add(new IppPropInt(3145753, this.colorConvertOptions.getBlackPointCompensation() ? 1 : 0));
        props.add(new IppPropInt(3145754, this.colorConvertOptions.getDither() ? 1 : 0));

        return props.toArray(new IppProp[props.size()]);
    }

    /**
     * The array is sized to the font map, and i advances once per entry, so it fills exactly in
     * the map's iteration order. The second IppFont field is always an empty string, and missing
     * metrics or kerning paths are also sent as empty strings.
     */
    protected IppFont[] getIppFonts() {
        final IppFont[] result = new IppFont[fontMap.size()];
        int i = 0;

        for (final Map.Entry<FontId, FontSpec> entry : fontMap.entrySet()) {
            final FontId id = entry.getKey();
            final FontSpec spec = entry.getValue();

            // Java assertions run only when enabled at startup; otherwise postscript entries are
            // not rejected and pass through like any other font.
            assert !id.postscript : "Postscript font definitions are not supported";

            result[i] = new IppFont(id.name, "", spec.fontPath, spec.metricsPath.getOrElse(""), spec.kerningPath.getOrElse(""),
                    id.bold, id.italic);

            i++;
        }

        return result;
    }

    protected IppAteTextFrame getIppTextFrame() {
        // Like the postscript check, this assertion runs only when assertions are enabled;
        // otherwise any renderer value goes on to IppAteLayoutMap.slengToIpp.
        assert renderer == TextRendererEnum.IN_DESIGN || renderer == TextRendererEnum.PHOTOSHOP;

        final int layoutType = IppAteLayoutMap.slengToIpp(this.renderer);
        final int flowType = IppAteFlowTypeMap.slengToIpp(attributes.flowType);
        final String shape = attributes.shape;
        final String excludeShape = attributes.excludeShape;
        final IppMat3x2 textFlowMatrix = angleToIppMatrix(attributes.textAngle);
        final double textRangeStart = pathAttributes.startRange;
        final double textRangeEnd = pathAttributes.endRange;
        // The text is flipped only when the flow orientation is REVERSE.
        final boolean textFlip = pathAttributes.flowOrientation == TextPathFlowOrientationEnum.REVERSE;

        return new IppAteTextFrame(layoutType, flowType, shape, excludeShape, textFlowMatrix, textRangeStart, textRangeEnd, textFlip);
    }

    /**
     * Adds nothing when the set has no profile for colorSpace, so callers need no null check of
     * their own.
     */
    private static void addIppProfileProp(@NotNull final List<IppProp> props, final int propId,
                                          @NotNull final ColorProfileSet profiles, @NotNull ColorSpaceEnum colorSpace) {
        if (profiles.get(colorSpace) != null) {
            props.add(new IppPropString(propId, profiles.get(colorSpace)));
        }
    }

    /**
     * Converts an angle in degrees into a rotation matrix with no translation, laid out as (cos,
     * sin, -sin, cos, 0, 0). Zero short-circuits to the exact identity. As an example, 90 degrees
     * gives roughly (0, 1, -1, 0, 0, 0), where cos(pi/2) comes out as a tiny non-zero value rather
     * than exactly 0.
     */
    private static IppMat3x2 angleToIppMatrix(double angle) {
        if (angle == 0.0D) {
            return new IppMat3x2(1., 0., 0., 1., 0., 0.);
        } else {
            angle = Math.toRadians(angle);
            return new IppMat3x2(Math.cos(angle), Math.sin(angle), -Math.sin(angle), Math.cos(angle), 0, 0);
        }
    }

}
