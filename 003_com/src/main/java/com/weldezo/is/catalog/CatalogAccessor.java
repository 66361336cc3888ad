package com.weldezo.is.catalog;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

/**
 * Read access to the compiled catalogs by root id.
 */
public interface CatalogAccessor {

    @NotNull
    Collection<String> getRootIds();

    /**
     * The catalog with exactly this root id, or null.
     */
    @Nullable
    CatalogAttributes find(@NotNull String rootId);
}
