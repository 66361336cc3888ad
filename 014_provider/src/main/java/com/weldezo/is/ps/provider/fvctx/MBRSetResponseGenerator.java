package com.weldezo.is.ps.provider.fvctx;

import com.weldezo.is.sleng.ResponseFormatEnum;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The multi-bit-rate (MBR) set manifests of videos, asked for as a video's path with the manifest's extension:
 * ".f4m" (F4M, XML) or ".m3u8" (M3U8, text).
 */
public class MBRSetResponseGenerator {

    /**
     * @param ext the extension with its dot, in any case
     */
    public static boolean isExtensionSupported(@NotNull String ext) {
        return formatOf(ext) != null;
    }

    /**
     * The query of the MBR set request of the manifest with the extension (".m3u8": "req=mbrset&fmt=m3u8").
     */
    @NotNull
    public static String deriveQueryPathFromExt(@NotNull String ext) {
        final ResponseFormatEnum format = formatOf(ext);
        if (format == null) {
            throw new IllegalArgumentException("Not a manifest extension: " + ext);
        }
        return "req=mbrset&fmt=" + format.name().toLowerCase();
    }

    @Nullable
    private static ResponseFormatEnum formatOf(@NotNull String ext) {
        if (ext.equalsIgnoreCase(".f4m")) {
            return ResponseFormatEnum.F4M;
        }
        if (ext.equalsIgnoreCase(".m3u8")) {
            return ResponseFormatEnum.M3U8;
        }
        return null;
    }

    private MBRSetResponseGenerator() {
    }
}
