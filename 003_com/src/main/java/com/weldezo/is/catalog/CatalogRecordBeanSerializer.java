/*
 * Wraps the shared record serializer from CatalogMappings so that every loaded record is bound to
 * one catalog and tagged with one source path; storing and data length pass straight through.
 */
package com.weldezo.is.catalog;

import com.weldezo.is.catalog.serialization.CatalogMappings;
import com.weldezo.is.util.serializers.Serializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The records of one compiled source of one catalog: a loaded record is bound to the catalog and
 * takes the source path.
 */
public class CatalogRecordBeanSerializer implements Serializer<CatalogRecord> {

    @NotNull
    private final Serializer<CatalogRecord> delegate = CatalogMappings.catalogMappings().recordSerializer();
    @NotNull
    private final CatalogAttributesBean catalog;
    @Nullable
    private final String sourcePath;

    public CatalogRecordBeanSerializer(@NotNull CatalogAttributesBean catalog, @Nullable String sourcePath) {
        this.catalog = catalog;
        this.sourcePath = sourcePath;
    }

    @Override
    @NotNull
    public CatalogRecord load(@NotNull DataInput in) throws IOException {
        CatalogRecord result = delegate.load(in);
        // Binding the catalog also overwrites the record's root id with the catalog's root id.
        result.setCatalog(catalog);
        // Replaces any source path the delegate produced, even with null.
        result.setSourcePath(sourcePath);
        return result;
    }

    @Override
    public void store(@NotNull CatalogRecord value, @NotNull DataOutput out) throws IOException {
        // Writes exactly what the delegate writes; the catalog and source path get their values
        // again on load.
        delegate.store(value, out);
    }

    @Override
    public int dataLength() throws UnsupportedOperationException {
        return delegate.dataLength();
    }
}
