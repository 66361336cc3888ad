package com.weldezo.is.catalog.client;

import com.weldezo.is.catalog.util.ObjectTypeEnum;
import com.weldezo.is.provider.catalog.Catalog;
import com.weldezo.is.provider.catalog.CatalogException;
import com.weldezo.is.provider.catalog.MissingRecordTracker;
import com.weldezo.is.provider.catalog.ObjectRecord;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Hands every record looked up through the catalog to the tracker, which keeps the substitutes the
 * catalog does not allow by path and notes virtual path access.
 */
public class MissingRecordTrackerCatalog extends CatalogDecorator {
    @NotNull
    private final MissingRecordTracker tracker;

    public MissingRecordTrackerCatalog(@NotNull Catalog catalog, @NotNull MissingRecordTracker tracker) {
        super(catalog);
        this.tracker = tracker;
    }

    @Override
    @NotNull
    public ObjectRecord getRecord(@NotNull String path, @Nullable ObjectTypeEnum expectedType) throws CatalogException {
        ObjectRecord result = catalog.getRecord(path, expectedType);
        tracker.addRecord(result);
        tracker.trackVirtualPathAccess(result);
        return result;
    }
}
