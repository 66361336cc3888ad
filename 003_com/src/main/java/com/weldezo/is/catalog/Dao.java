package com.weldezo.is.catalog;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Where compiled catalogs are kept: catalogs by root id, each with its records.
 */
public interface Dao extends CatalogAccessor {

    void remove(@NotNull String rootId);

    /**
     * Stores the catalog with the records and record sources it holds now.
     */
    void commit(@NotNull CatalogAttributesBean catalog);

    void save(@NotNull CatalogAttributes catalog);

    void update(@NotNull CatalogAttributes catalog);

    /**
     * Adds records to the catalog each record is bound to.
     */
    void saveRecords(@NotNull List<CatalogRecord> records);

    @NotNull
    CatalogAttributesBean load(@NotNull CatalogAttributesBean catalog);

    void clear();
}
