package com.weldezo.is.provider.catalog;

import org.jetbrains.annotations.NotNull;

/**
 * Remembers the records one request looked up, to tell which record an image path came from.
 */
public interface ObjectRecordTracker {

    void addRecord(@NotNull ObjectRecord record) throws CatalogException;

    /**
     * The absolute path of the record whose image is imagePath, or "" when no such record was looked
     * up.
     */
    @NotNull
    String findImageId(@NotNull String imagePath);

    /**
     * Whether the record of this absolute path was looked up and found in its catalog.
     */
    boolean isInCatalog(@NotNull String imageId);
}
