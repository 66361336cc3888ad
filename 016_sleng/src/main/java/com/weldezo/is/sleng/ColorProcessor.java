package com.weldezo.is.sleng;

import com.weldezo.is.util.callbacks.Option;

import org.jetbrains.annotations.NotNull;

/**
 * The colour settings of an Engine run: the output colour space with the default profile of each
 * colour model, the working colour space that layers are brought to before they are combined, and
 * the conversion options.
 */
public class ColorProcessor {

    @NotNull
    private Option<ColorSpace> outputColorSpace = Option.none();
    @NotNull
    private Option<ColorSpace> workingColorSpace = Option.none();
    @NotNull
    private ColorProfileSet defaultOutputProfiles = new ColorProfileSet.Builder().getProduct();
    @NotNull
    private ColorConvertOptions convertOptions = new ColorConvertOptions(RenderIntentEnum.PERCEPTUAL, false, false);

    /**
     * The colour in the output colour model, converted by the plain device formulas where the
     * models differ; alpha is kept.
     */
    @NotNull
    public Color resolveOutputColor(@NotNull ColorSpec colorSpec) {
        final Color color = colorSpec.getColor();
        final ColorSpaceEnum model = getResolvedOutputColorSpace().getColorModel();
        if (model == null || model == color.getColorSpace()) {
            return color;
        }
        final float[] rgb = toRgb(color);
        final float[] comps;
        if (model == ColorSpaceEnum.RGB) {
            comps = rgb;
        } else if (model == ColorSpaceEnum.GRAY) {
            comps = new float[]{0.299f * rgb[0] + 0.587f * rgb[1] + 0.114f * rgb[2]};
        } else {
            final float k = 1 - Math.max(rgb[0], Math.max(rgb[1], rgb[2]));
            comps = k == 1 ? new float[]{0, 0, 0, 1} :
                    new float[]{(1 - rgb[0] - k) / (1 - k), (1 - rgb[1] - k) / (1 - k), (1 - rgb[2] - k) / (1 - k), k};
        }
        return Color.color(model, comps, color.getAlpha());
    }

    /**
     * The output colour space as set, plain RGB when none is; a model without a profile takes the
     * default output profile of that model, if one is set.
     */
    @NotNull
    public ColorSpace getResolvedOutputColorSpace() {
        final ColorSpace colorSpace = outputColorSpace.getOrElse(new ColorSpace());
        final ColorSpaceEnum model = colorSpace.getColorModel();
        if (colorSpace.getProfile() == null && model != null && defaultOutputProfiles.get(model) != null) {
            return new ColorSpace(model, defaultOutputProfiles.get(model));
        }
        return colorSpace;
    }

    public void setOutputColorSpace(@NotNull ColorSpace colorSpace) {
        outputColorSpace = Option.some(colorSpace);
    }

    public void setDefaultOutputProfiles(@NotNull ColorProfileSet profiles) {
        defaultOutputProfiles = profiles;
    }

    /**
     * The working colour space as set, else the resolved output colour space.
     */
    @NotNull
    public ColorSpace getResolvedWorkingColorSpace() {
        return workingColorSpace.isDefined() ? workingColorSpace.get() : getResolvedOutputColorSpace();
    }

    @NotNull
    public Option<ColorSpace> getWorkingColorSpace() {
        return workingColorSpace;
    }

    public void setWorkingColorSpace(@NotNull ColorSpace colorSpace) {
        workingColorSpace = Option.some(colorSpace);
    }

    /**
     * The default output profiles, with the resolved working profile in place of its model's.
     */
    @NotNull
    public ColorProfileSet getWorkingProfiles() {
        final ColorSpace working = getResolvedWorkingColorSpace();
        final ColorProfileSet.Builder builder = new ColorProfileSet.Builder();
        for (ColorSpaceEnum model : ColorSpaceEnum.values()) {
            final boolean own = model == working.getColorModel() && working.getProfile() != null;
            builder.set(model, own ? working.getProfile() : defaultOutputProfiles.get(model));
        }
        return builder.getProduct();
    }

    @NotNull
    public ColorConvertOptions getConvertOptions() {
        return convertOptions;
    }

    public void setConvertOptions(@NotNull ColorConvertOptions options) {
        convertOptions = options;
    }

    @NotNull
    private static float[] toRgb(@NotNull Color color) {
        switch (color.getColorSpace()) {
            case GRAY:
                return new float[]{color.getComp(0), color.getComp(0), color.getComp(0)};
            case CMYK:
                final float k = color.getComp(3);
                return new float[]{(1 - color.getComp(0)) * (1 - k), (1 - color.getComp(1)) * (1 - k),
                                   (1 - color.getComp(2)) * (1 - k)};
            default:
                return new float[]{color.getComp(0), color.getComp(1), color.getComp(2)};
        }
    }
}
