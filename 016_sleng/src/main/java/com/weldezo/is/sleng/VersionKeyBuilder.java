package com.weldezo.is.sleng;

import com.weldezo.is.util.text.coders.Base16Coder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;

import org.jetbrains.annotations.NotNull;

/**
 * The version of the sources SLENG code opens: it changes when an image file, an FXG document or
 * the code changes.
 */
public final class VersionKeyBuilder {

    private VersionKeyBuilder() {
    }

    /**
     * The image server's version key of each image the code opens, with embedded code, in order; a
     * URL and an FXG document stand for themselves with the version key the code holds.
     */
    @NotNull
    public static String buildVersionKey(@NotNull final ImageServer imageServer, @NotNull final FXGServer fxgServer,
                                         @NotNull byte[] code) throws ImageAccessException {
        final StringBuilder key = new StringBuilder();
        final Sleng collector = new SlengDelegate(new SlengCodeGenerator(false, false)) {
            @Override
            public void embed(byte[] embedded, CacheStorageEnum cacheStorage, boolean cachePyramidLevels)
                    throws ImageAccessException {
                key.append(buildVersionKey(imageServer, fxgServer, embedded));
            }

            @Override
            public void openImage(String path) throws ImageAccessException {
                key.append(imageServer.getVersionKey(path)).append(';');
            }

            @Override
            public void openImage(String path, int width, int height) throws ImageAccessException {
                openImage(path);
            }

            @Override
            public void openURL(URL url, boolean validation) {
                key.append(url).append(';');
            }

            @Override
            public void openFxg(@NotNull String path, @NotNull String query, @NotNull byte[] versionKey) {
                key.append(path).append('?').append(query).append(':')
                   .append(Base16Coder.base16Coder().encode(versionKey)).append(';');
            }
        };
        try {
            new SlengCodeInterpreter(collector).run(new ByteArrayInputStream(code));
        } catch (IOException e) {
            // the code is held in memory: only malformed code fails to read
            throw new ImageAccessException(17, "unreadable code", e);
        }
        return key.toString();
    }
}
