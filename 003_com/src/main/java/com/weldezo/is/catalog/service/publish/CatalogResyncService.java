package com.weldezo.is.catalog.service.publish;

import com.weldezo.is.catalog.CatalogAttributes;
import com.weldezo.is.provider.catalog.CatalogException;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Brings the database catalogs in line with the compiled-file catalogs.
 */
public interface CatalogResyncService {

    /**
     * Resyncs each file catalog whose whole root id matches the regular expression pattern.
     *
     * @return the root ids resynced
     */
    @NotNull
    List<String> resync(@NotNull String pattern) throws CatalogException;

    /**
     * Resyncs one catalog; one that has no file catalog is deleted from the database.
     */
    void resyncCatalog(@NotNull String rootId) throws CatalogException;

    /**
     * A digest of each record of the catalog by its key.
     */
    @NotNull
    Map<RecordKey, byte[]> recordVersions(@NotNull CatalogAttributes catalog);
}
