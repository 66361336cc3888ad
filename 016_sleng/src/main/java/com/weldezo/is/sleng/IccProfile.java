/*
 * Holds an image file path with an optional last-modified time, and binds to XML through a mutable
 * Builder. The Adapter copies a profile into a Builder on marshal, writing an absent time as null,
 * and calls getProduct on unmarshal. resolve rebases the path on a root and keeps the time. equals
 * compares both fields, while hashCode uses only the path.
 */
package com.weldezo.is.sleng;

import com.weldezo.is.provider.catalog.CatalogException;
import com.weldezo.is.util.AbstractPath;
import com.weldezo.is.util.Factory;
import com.weldezo.is.util.callbacks.Option;
import com.weldezo.is.util.text.ParsingException;
import com.weldezo.is.util.xml.NullSafeXmlAdapter;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A catalog's ICC profile: the path of the profile file and the time the catalog last changed it.
 */
@XmlJavaTypeAdapter(type = IccProfile.Builder.class, value = IccProfile.Adapter.class)
public final class IccProfile implements Serializable {

    /**
     * Private so that callers get only its string form through path(); the Adapter reads the field
     * directly.
     */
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
            // lastModified is carried over unchanged. A ParsingException from combining the two
            // paths is rethrown as a CatalogException whose message names both paths.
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
        // Uses fewer fields than equals does. This stays consistent because equal profiles always
        // have equal paths, but profiles that differ only in lastModified get the same hash.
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

    /**
     * The wire form of a profile; lastModified is null when not known. Named apart from the publish
     * service's iccProfile (PublishedProfile).
     */
    @XmlType(name = "IccProfile")
    public static class Builder implements Factory<IccProfile> {
        /**
         * A Builder whose path is never set yields a profile at AbstractPath.CURRENT_DIR.
         */
        @NotNull
        public AbstractPath path = AbstractPath.CURRENT_DIR;
        @Nullable
        public Long lastModified;

        @Override
        @NotNull
        public IccProfile getProduct() {
            return new IccProfile(path, Option.some(lastModified));
        }
    }

    public static class Adapter extends NullSafeXmlAdapter<Builder, IccProfile> {
        public Adapter() {
            super(Builder.class, IccProfile.class);
        }

        @Override
        @NotNull
        protected Builder doMarshal(@NotNull IccProfile v) {
            final Builder result = new Builder();
            // The private field can be read here because Adapter is nested inside IccProfile.
            result.path = v.path;
            // orNull turns an absent time into null, which is the Builder's form for an unknown
            // time.
            result.lastModified = v.lastModified.orNull();
            return result;
        }

        @Override
        @NotNull
        protected IccProfile doUnmarshal(@NotNull Builder v) {
            return v.getProduct();
        }
    }
}
