/*
 * Holds one render request: the SLENG code, the output format, a size limit and the two servers it
 * renders on. The cache key is a digest of the code followed by getKeySuffix, and the version key
 * comes from VersionKeyBuilder. Both are computed on first call and kept in fields for later
 * calls. getPixels may pass the code through the compiler's optimizer, then renders it and checks
 * the output size against the limit. It returns the raw bytes and disposes of the image access in
 * a finally block. Subclasses change the key suffix, the size checked and the bytes read through
 * the three protected hooks.
 */
package com.weldezo.is.ps.provider.util;

import com.weldezo.is.provider.ResponseData;
import com.weldezo.is.ps.provider.IZoomException;
import com.weldezo.is.ps.provider.SlengCompiler;
import com.weldezo.is.sleng.CacheEnum;
import com.weldezo.is.sleng.FXGServer;
import com.weldezo.is.sleng.ImageAccess;
import com.weldezo.is.sleng.ImageAccessException;
import com.weldezo.is.sleng.ImageServer;
import com.weldezo.is.sleng.VersionKeyBuilder;
import com.weldezo.is.util.Digest;
import com.weldezo.is.util.MimeTypeEnum;
import com.weldezo.is.util.Size;
import com.weldezo.is.util.SizeInt;
import com.weldezo.is.util.diskcache.CacheKey;
import com.weldezo.is.util.diskcache.DigestKey;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Renders an image from its SLENG code on the image server, cached under the digest of the code
 * and the format.
 */
public class ImageRequester implements Requester {
    @NotNull
    private final byte[] code;
    @NotNull
    private final MimeTypeEnum mimeType;
    @NotNull
    private final Size sizeLimit;
    @Nullable
    private final SlengCompiler compiler;
    private final boolean optimize;
    @NotNull
    private final ImageServer imageServer;
    @NotNull
    private final FXGServer fxgServer;
    /**
     * Set on the first getCacheKey call and returned unchanged after that.
     */
    @Nullable
    private CacheKey cacheKey;
    /**
     * Set on the first getVersionKey call; later calls do not ask the image server again.
     */
    @Nullable
    private byte[] versionKey;

    public ImageRequester(@NotNull byte[] code, @NotNull MimeTypeEnum mimeType, @NotNull Size sizeLimit,
                          @Nullable SlengCompiler compiler, boolean optimize, @NotNull ImageServer imageServer,
                          @NotNull FXGServer fxgServer) {
        this.code = code;
        this.mimeType = mimeType;
        this.sizeLimit = sizeLimit;
        this.compiler = compiler;
        this.optimize = optimize;
        this.imageServer = imageServer;
        this.fxgServer = fxgServer;
    }

    @NotNull
    public CacheKey getCacheKey() {
        if (cacheKey == null) {
            final MessageDigest digest = Digest.createMessageDigest();
            digest.update(code);
            // The suffix is hashed after the code, so the same code in another MIME type gets
            // another key.
            digest.update(getKeySuffix().getBytes(StandardCharsets.UTF_8));
            cacheKey = DigestKey.createDigestKey(digest);
        }
        return cacheKey;
    }

    /**
     * The image is refused when it exceeds the size limit (a limit of 0 is none).
     */
    @NotNull
    public byte[] getPixels(CacheEnum cacheSetting) throws ImageAccessException, IZoomException {
        // The optimizer runs only when optimize is set and a compiler was given. Only the rendered
        // bytes are affected: the cache and version keys are built from the code as given.
        final byte[] renderCode = optimize && compiler != null ? compiler.optimize(code) : code;
        final ImageAccess image = imageServer.getImageAccess(fxgServer, cacheSetting, renderCode);
        try {
            final SizeInt size = getOutputSize(image);
            // Each side is checked only when its limit is positive. With a limit of 2000x0, a
            // 2100x10 image is refused, while a 10x99999 image passes.
            if (sizeLimit.width > 0 && size.width > sizeLimit.width || sizeLimit.height > 0 && size.height > sizeLimit.height) {
                throw new IZoomException(IZoomException.INVALID_REQUEST, "Image size " + size.width + "x" + size.height
                        + " exceeds the limit of " + (int) sizeLimit.width + "x" + (int) sizeLimit.height, null);
            }
            return getRaw(image);
        } finally {
            // Runs on every path after the image access exists, including the refusal above and a
            // failing getRaw.
            image.dispose();
        }
    }

    /**
     * Asked of the image server once a request: a validation that finds the sources changed and the
     * render that follows it share the key.
     */
    @NotNull
    public byte[] getVersionKey(CacheEnum cacheSetting) throws ImageAccessException {
        if (versionKey == null) {
            // Built from the code as given, not the optimized code, and converted to UTF-8 bytes.
            versionKey = VersionKeyBuilder.buildVersionKey(imageServer, fxgServer, code).getBytes(StandardCharsets.UTF_8);
        }
        return versionKey;
    }

    @NotNull
    public ResponseData createResponseData(@NotNull byte[] data) {
        return ResponseData.createResponseData(data, mimeType);
    }

    /**
     * What besides the code the cached bytes depend on.
     */
    @NotNull
    protected String getKeySuffix() {
        // Here only the MIME type; a subclass can append more, such as a tile rect and version.
        return mimeType.toString();
    }

    /**
     * Hook for the size compared with the limit; here it is the whole rendered image.
     */
    @NotNull
    protected SizeInt getOutputSize(@NotNull ImageAccess image) {
        return image.getSize();
    }

    /**
     * Hook for the bytes returned; here the whole image.
     */
    @NotNull
    protected byte[] getRaw(@NotNull ImageAccess image) throws ImageAccessException {
        return image.getRaw();
    }
}
