/*
 * Builds, once at class load, a table from each resampling mode to the integer filter code that
 * image-server messages carry. Callers index it by the mode's ordinal, so the table and
 * ResamplingModeEnum must stay in step.
 */
package com.weldezo.is.sleng.ipp;

import com.weldezo.is.sleng.ResamplingModeEnum;

/**
 * Values the IPP layers send.
 */
public final class LayerUtil {

    /**
     * Resampling filter codes of the image server, indexed by ResamplingModeEnum ordinal.
     */
    public static final int[] IPP_RESAMPLE_TYPE_MAP = new int[ResamplingModeEnum.values().length];

    static {
        // Each ordinal gets its code here. A mode added to the enum but not listed keeps the 0 of
        // a new int array, and lookup does not fail for it.
        IPP_RESAMPLE_TYPE_MAP[ResamplingModeEnum.BILINEAR.ordinal()] = 0x00020000;
        IPP_RESAMPLE_TYPE_MAP[ResamplingModeEnum.TRILINEAR.ordinal()] = 0x00020001;
        IPP_RESAMPLE_TYPE_MAP[ResamplingModeEnum.BICUBIC.ordinal()] = 0x00020002;
        IPP_RESAMPLE_TYPE_MAP[ResamplingModeEnum.LANCZOS.ordinal()] = 0x00020003;
        IPP_RESAMPLE_TYPE_MAP[ResamplingModeEnum.PREFILTERBILINEAR.ordinal()] = 0x00020004;
        IPP_RESAMPLE_TYPE_MAP[ResamplingModeEnum.PREFILTERTRILINEAR.ordinal()] = 0x00020005;
        IPP_RESAMPLE_TYPE_MAP[ResamplingModeEnum.PREFILTERBICUBIC.ordinal()] = 0x00020006;
        IPP_RESAMPLE_TYPE_MAP[ResamplingModeEnum.PREFILTERLANCZOS.ordinal()] = 0x00020007;
        IPP_RESAMPLE_TYPE_MAP[ResamplingModeEnum.SHARP2.ordinal()] = 0x00020008;
        IPP_RESAMPLE_TYPE_MAP[ResamplingModeEnum.SHARP2FAST.ordinal()] = 0x00020009;
        IPP_RESAMPLE_TYPE_MAP[ResamplingModeEnum.SHARP3.ordinal()] = 0x0002000A;
        IPP_RESAMPLE_TYPE_MAP[ResamplingModeEnum.SHARP4.ordinal()] = 0x0002000B;
        IPP_RESAMPLE_TYPE_MAP[ResamplingModeEnum.BICUBICSHARPER.ordinal()] = 0x0002000C;
        IPP_RESAMPLE_TYPE_MAP[ResamplingModeEnum.PREFILTERBICUBICSHARPER.ordinal()] = 0x0002000D;
    }

    /**
     * The class holds only a static table, and this private constructor keeps it from being
     * instantiated.
     */
    private LayerUtil() {
    }
}
