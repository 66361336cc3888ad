package com.weldezo.is.sleng;

import com.weldezo.is.provider.catalog.CatalogException;
import com.weldezo.is.util.AbstractPath;
import com.weldezo.is.util.callbacks.Option;
import com.weldezo.is.util.text.ParsingException;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * A catalog's ICC profile: the path of the profile file and the time the catalog last changed it.
 */
public final class IccProfile implements Serializable {

    @NotNull
    private final AbstractPath path;
    @NotNull
    public final Option<Long> lastModified;

    @NotNull
    public static IccProfile iccProfile(@NotNull AbstractPath path, @NotNull Option<Long> lastModified) {
        return new IccProfile(path, lastModified);
    }

    @NotNull
    public String path() {
        return path.getPath();
    }

    /**
     * A relative path is taken as relative to rootPath.
     */
    @NotNull
    public IccProfile resolve(@NotNull AbstractPath rootPath) throws CatalogException {
        try {
            return new IccProfile(new AbstractPath(rootPath, path), lastModified);
        } catch (ParsingException e) {
            throw new CatalogException("Cannot resolve path: " + rootPath + ':' + path, e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof IccProfile && path.equals(((IccProfile) obj).path)
               && lastModified.equals(((IccProfile) obj).lastModified);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return path.toString();
    }

    private IccProfile(@NotNull AbstractPath path, @NotNull Option<Long> lastModified) {
        this.path = path;
        this.lastModified = lastModified;
    }
}
