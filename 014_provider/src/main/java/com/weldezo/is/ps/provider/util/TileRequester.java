package com.weldezo.is.ps.provider.util;

import com.weldezo.is.ps.provider.SlengCompiler;
import com.weldezo.is.ps.provider.defs.TileRect;
import com.weldezo.is.sleng.FXGServer;
import com.weldezo.is.sleng.ImageAccess;
import com.weldezo.is.sleng.ImageAccessException;
import com.weldezo.is.sleng.ImageServer;
import com.weldezo.is.util.MimeTypeEnum;
import com.weldezo.is.util.Size;
import com.weldezo.is.util.SizeInt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Renders one tile of an image: the rect, in pixels of the image scaled by the tile's scale, of the
 * unscaled image the code renders. The version (id=) is part of the cache key.
 */
public class TileRequester extends ImageRequester {
    @NotNull
    private final TileRect tileRect;
    @NotNull
    private final String version;

    public TileRequester(@NotNull byte[] code, @NotNull MimeTypeEnum mimeType, @NotNull TileRect tileRect,
                         @NotNull Size sizeLimit, @NotNull String version, @Nullable SlengCompiler compiler,
                         boolean optimize, @NotNull ImageServer imageServer, @NotNull FXGServer fxgServer) {
        super(code, mimeType, sizeLimit, compiler, optimize, imageServer, fxgServer);
        this.tileRect = tileRect;
        this.version = version;
    }

    @NotNull
    @Override
    protected String getKeySuffix() {
        return super.getKeySuffix() + ";" + tileRect + ";" + version;
    }

    @NotNull
    @Override
    protected SizeInt getOutputSize(@NotNull ImageAccess image) {
        return SizeInt.sizeInt(tileRect.rect.width, tileRect.rect.height);
    }

    @NotNull
    @Override
    protected byte[] getRaw(@NotNull ImageAccess image) throws ImageAccessException {
        return image.getRaw(tileRect.rect, 1 / tileRect.scale);
    }
}
