/*
 * Fills two per-request maps in addRecord and reads them in the lookups: image path to absolute
 * record path, and absolute record path to whether the record is a real catalog record. A record
 * must be added before lookups can find it.
 */
package com.weldezo.is.provider.catalog;

import com.weldezo.is.util.collections.CollectionUtil;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ObjectRecordTrackerImpl implements ObjectRecordTracker {

    @NotNull
    private final Map<String, String> imageIds = CollectionUtil.hashMap();
    @NotNull
    private final Map<String, Boolean> inCatalog = CollectionUtil.hashMap();

    @Override
    public void addRecord(@NotNull ObjectRecord record) throws CatalogException {
        final String imageId = CatalogUtil.getAbsoluteRecordPath(record);
        final String imagePath = record.getImagePath();
        // A later record with the same image path replaces the earlier id.
        if (imagePath != null) {
            imageIds.put(imagePath, imageId);
        }
        inCatalog.put(imageId, !record.isSubstitute());
    }

    @NotNull
    @Override
    public String findImageId(@NotNull String imagePath) {
        final String result = imageIds.get(imagePath);
        return result == null ? "" : result;
    }

    @Override
    public boolean isInCatalog(@NotNull String imageId) {
        // An id that was never added gives false, the same as a substitute.
        return Boolean.TRUE.equals(inCatalog.get(imageId));
    }
}
