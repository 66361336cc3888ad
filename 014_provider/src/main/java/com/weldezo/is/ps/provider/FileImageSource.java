package com.weldezo.is.ps.provider;

import com.weldezo.is.provider.ImageSource;
import com.weldezo.is.sleng.ImageAccessException;
import com.weldezo.is.util.Size;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An image file of the catalog, opened by its path; with the size the catalog knows when it has one.
 */
public class FileImageSource implements ImageSource {
    @NotNull
    private final String path;
    @Nullable
    private final Size size;

    public FileImageSource(@NotNull String path, @Nullable Size size) {
        this.path = path;
        this.size = size;
    }

    @Override
    public void injectSleng(@NotNull RequestSlengAdapter sleng) throws ImageAccessException {
        if (size == null) {
            sleng.openImage(path);
        } else {
            sleng.openImage(path, (int) Math.round(size.width), (int) Math.round(size.height));
        }
    }

    @Override
    public String toString() {
        return path;
    }
}
