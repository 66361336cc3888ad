package com.weldezo.is.catalog.fid;

import com.weldezo.is.catalog.CatalogAttributesBean;
import com.weldezo.is.catalog.CatalogRecord;
import com.weldezo.is.util.collections.serialized.StoreBackedMap;
import com.weldezo.is.util.io.RandomAccessFilePool;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * A catalog's records kept in files under recordsRoot, one store per compiled source. Records put
 * for a new source version are seen once commit has taken the catalog's source list.
 */
public class FidCatalogRecordMap extends StoreBackedMap<String, CatalogRecord> {

    @NotNull
    public static FidCatalogRecordMap create(@NotNull File recordsRoot, @NotNull CatalogAttributesBean catalog,
                                             @NotNull RandomAccessFilePool accessorPool) throws IOException {
        return new FidCatalogRecordMap(new CatalogRecordStore(recordsRoot, catalog, accessorPool));
    }

    private FidCatalogRecordMap(@NotNull CatalogRecordStore store) {
        super(store);
    }

    public void commit(@NotNull CatalogAttributesBean catalog) {
        ((CatalogRecordStore) getStore()).commit(catalog);
    }
}
