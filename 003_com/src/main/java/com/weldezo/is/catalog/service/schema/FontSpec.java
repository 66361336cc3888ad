/*
 * Carries one catalog font as a serializable bean with public fields. The static factory turns its
 * three scala.Option arguments into nullable fields. equals compares all four fields, treating
 * null safely, while hashCode uses only the font path.
 */
package com.weldezo.is.catalog.service.schema;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A catalog font as the catalog services carry it: the font file, its optional metrics and kerning
 * files and the time the catalog last changed it (null: not known).
 */
public class FontSpec implements Serializable {
    public String fontPath;
    @Nullable
    public String metricsPath;
    @Nullable
    public String kerningPath;
    @Nullable
    public Long lastModified;

    @NotNull
    public static FontSpec fontSpec(@NotNull String fontPath, @NotNull scala.Option<String> metricsPath,
                                    @NotNull scala.Option<String> kerningPath, @NotNull scala.Option<Long> lastModified) {
        FontSpec result = new FontSpec();
        result.fontPath = fontPath;
        // An empty Option becomes null, so equals and the nullable fields see no difference
        // between None and an unset field.
        result.metricsPath = metricsPath.isDefined() ? metricsPath.get() : null;
        result.kerningPath = kerningPath.isDefined() ? kerningPath.get() : null;
        result.lastModified = lastModified.isDefined() ? lastModified.get() : null;
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FontSpec)) {
            return false;
        }
        FontSpec that = (FontSpec) o;
        return eq(fontPath, that.fontPath) && eq(metricsPath, that.metricsPath) && eq(kerningPath, that.kerningPath)
               && eq(lastModified, that.lastModified);
    }

    @Override
    public int hashCode() {
        // Hashes only the font path. Equal specs always share it, so this stays consistent with
        // equals, though specs that differ only in metrics, kerning or time collide. A null path
        // hashes to 0.
        return fontPath != null ? fontPath.hashCode() : 0;
    }

    private static boolean eq(@Nullable Object a, @Nullable Object b) {
        // Null matches only null; otherwise the value's own equals decides, so a Long of 100
        // matches another Long of 100 even when they are different objects.
        return a == null ? b == null : a.equals(b);
    }
}
