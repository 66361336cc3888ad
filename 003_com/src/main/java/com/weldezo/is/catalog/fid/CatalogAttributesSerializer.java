/*
 * Serializes catalog attribute beans by passing the attribute data to the shared catalog
 * serializer while keeping the records out of the stream. Records live in a per-catalog directory
 * under rootDir, named by the hex digest of the catalog's root id. Loading rebuilds the record map
 * from that directory. Storing first commits or copies the records there, then hides them from the
 * delegate and restores them afterwards.
 */
package com.weldezo.is.catalog.fid;

import com.weldezo.is.catalog.CatalogAttributes;
import com.weldezo.is.catalog.CatalogAttributesBean;
import com.weldezo.is.catalog.CatalogRecord;
import com.weldezo.is.catalog.serialization.CatalogMappings;
import com.weldezo.is.util.ArrayUtil;
import com.weldezo.is.util.io.RandomAccessFilePool;
import com.weldezo.is.util.serializers.Serializer;
import com.weldezo.is.util.text.TextUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class CatalogAttributesSerializer implements Serializer<CatalogAttributesBean> {

    @NotNull
    private final File rootDir;

    @NotNull
    private final Serializer<CatalogAttributes> delegate = CatalogMappings.catalogMappings().catalogSerializer();

    @NotNull
    private static final Map<String, CatalogRecord> DUMMY_RECORDS = Collections.emptyMap();
    private final RandomAccessFilePool accessorPool;

    public CatalogAttributesSerializer(@NotNull final File rootDir, @NotNull RandomAccessFilePool accessorPool) {
        this.rootDir = rootDir;
        this.accessorPool = accessorPool;
    }

    @Override
    @NotNull
    public CatalogAttributesBean load(@NotNull final DataInput in) throws IOException {
        // The cast requires the delegate to produce a CatalogAttributesBean; any other type fails
        // with ClassCastException.
        CatalogAttributesBean result = (CatalogAttributesBean)delegate.load(in);
        Map<String, CatalogRecord> records = createRecordsMap(result);
        result.setRecords(records);
        return result;
    }

    @Override
    public void store(@NotNull final CatalogAttributesBean value, @NotNull final DataOutput out) throws IOException {
        Map<String, CatalogRecord> records = value.getRecords();
        // A file-backed map is committed in place. Any other map is copied into a new file-backed
        // map for this catalog, and that map replaces the original on the bean once storing
        // finishes.
        if (records instanceof FidCatalogRecordMap) {
            ((FidCatalogRecordMap) records).commit(value);
        } else {
            Map<String, CatalogRecord> tmp = createRecordsMap(value);
            tmp.putAll(records);
            records = tmp;
        }
        // The delegate is given an empty map, so no records reach the stream. The finally block
        // puts the map back even if the write fails.
        value.setRecords(DUMMY_RECORDS);
        try {
            delegate.store(value, out);
        } finally {
            value.setRecords(records);
        }
    }

    @Override
    public int dataLength() throws UnsupportedOperationException {
        // Output length depends on the attribute contents, so no fixed size can be reported.
        throw new UnsupportedOperationException("CatalogAttributes data size cannot be predicted");
    }

    private Map<String, CatalogRecord> createRecordsMap(final CatalogAttributesBean catalog) throws IOException {
        String rootId = catalog.getRootId();
        // The same root id always digests to the same name, so a catalog finds its records
        // directory again after reload.
        byte[] digest = TextUtil.digest(rootId);
        String hexDigest = ArrayUtil.toHexString(digest);
        File recordsRoot = new File(rootDir, hexDigest);
        return FidCatalogRecordMap.create(recordsRoot, catalog, accessorPool);
    }

}
