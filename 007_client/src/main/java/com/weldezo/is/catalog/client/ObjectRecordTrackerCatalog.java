/*
 * Decorator that forwards getRecord to the wrapped catalog and hands the result to the tracker
 * before returning it, substitutes included. A lookup that throws reaches the tracker with
 * nothing.
 */
package com.weldezo.is.catalog.client;

import com.weldezo.is.catalog.util.ObjectTypeEnum;
import com.weldezo.is.provider.catalog.Catalog;
import com.weldezo.is.provider.catalog.CatalogException;
import com.weldezo.is.provider.catalog.ObjectRecord;
import com.weldezo.is.provider.catalog.ObjectRecordTracker;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Hands every record looked up through the catalog to the tracker.
 */
public class ObjectRecordTrackerCatalog extends CatalogDecorator {
    @NotNull
    private final ObjectRecordTracker tracker;

    public ObjectRecordTrackerCatalog(@NotNull Catalog catalog, @NotNull ObjectRecordTracker tracker) {
        super(catalog);
        this.tracker = tracker;
    }

    @Override
    @NotNull
    public ObjectRecord getRecord(@NotNull String path, @Nullable ObjectTypeEnum expectedType) throws CatalogException {
        ObjectRecord result = catalog.getRecord(path, expectedType);
        // The tracker is called once per lookup, so repeated lookups of one path hand it the
        // record again each time.
        tracker.addRecord(result);
        return result;
    }
}
