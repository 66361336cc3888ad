/*
 * Keeps catalog records on disk in one file-backed store per compiled source, keyed by source path
 * and timestamp, plus one store for records without a path. The constructor reopens the stores
 * named in the persisted source list and deletes every other file. Writes for versioned sources go
 * to pending stores that reads cannot see until commit installs a new store list built from the
 * catalog's sources. The unversioned store is visible at once. Reads hold the read lock and file
 * deletion the write lock.
 */
package com.weldezo.is.catalog.fid;

import com.weldezo.is.catalog.CatalogAttributesBean;
import com.weldezo.is.catalog.CatalogRecord;
import com.weldezo.is.catalog.CatalogRecordBeanSerializer;
import com.weldezo.is.util.collections.CollectionUtil;
import com.weldezo.is.util.collections.MapEntry;
import com.weldezo.is.util.collections.serialized.BufferBackedStore;
import com.weldezo.is.util.collections.serialized.MultiStoreProxy;
import com.weldezo.is.util.collections.serialized.ObjectStore;
import com.weldezo.is.util.files.DirectoryIterator;
import com.weldezo.is.util.io.RandomAccessFilePool;
import com.weldezo.is.util.serializers.FileBackedSerialBuffer;
import com.weldezo.is.util.serializers.ListSerializer;
import com.weldezo.is.util.serializers.MapEntrySerializer;
import com.weldezo.is.util.serializers.Serializer;
import com.weldezo.is.util.serializers.SerializerUtil;
import com.weldezo.is.util.serializers.Serializers;
import com.weldezo.is.util.text.TextUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

class CatalogRecordStore extends MultiStoreProxy<String, MapEntry<String, CatalogRecord>> {

    @NotNull
    private static final Logger LOGGER = Logger.getLogger(CatalogRecordStore.class.getName());

    @NotNull
    private static final String SOURCE_LIST_FILE_NAME = "compiledSources";

    /**
     * Shared marker for records with no source path, compared by identity in getStore and
     * registerStore. Its -1 timestamp is reserved for this marker.
     */
    private final static SourceSpec UNVERSIONED_SOURCE_SPEC = new SourceSpec(null, -1L);

    private final static Serializer<List<SourceSpec>> SOURCE_LIST_SERIALIZER =
            ListSerializer.listSerializer(SourceSpecSerializer.INSTANCE, 1000);

    /**
     * Stores reachable through storeList, keyed by source. Only their files and the source list
     * survive cleanupOrphaneFiles.
     */
    @NotNull
    private final Map<SourceSpec, ObjectStore<String, MapEntry<String, CatalogRecord>>> activeStores = CollectionUtil.hashMap();
    /**
     * Versioned stores opened by writes since the last commit. Reads miss them until commit
     * promotes them.
     */
    private final Map<SourceSpec, ObjectStore<String, MapEntry<String, CatalogRecord>>> pendingStores = CollectionUtil.hashMap();

    @NotNull
    private final File recordsRoot;

    @NotNull
    private final RandomAccessFilePool accessorPool;

    @NotNull
    private final CatalogAttributesBean catalog;

    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Always replaced by a new unmodifiable list and never mutated, so readers see a complete
     * snapshot. The unversioned store comes first, then the sources from last to first.
     */
    @NotNull
    private volatile List<ObjectStore<String, MapEntry<String, CatalogRecord>>> storeList = Collections.emptyList();

    /**
     * A null source path maps to the shared marker. Any other record gets a new spec, so one path
     * at two timestamps lands in two stores.
     */
    @NotNull
    private static SourceSpec getSourceSpec(@NotNull MapEntry<String, CatalogRecord> value) {
        CatalogRecord record = value.getValue();
        String sourcePath = record.getSourcePath();
        if (sourcePath == null) {
            return UNVERSIONED_SOURCE_SPEC;
        } else {
            long timeStamp = record.getTimeStamp();
            return new SourceSpec(sourcePath, timeStamp);
        }
    }

    /**
     * Opens a store for each listed source (a missing list file means none), opens the unversioned
     * store if its file exists, then deletes all other files.
     */
    CatalogRecordStore(@NotNull final File recordsRoot, @NotNull final CatalogAttributesBean catalog,
                       @NotNull final RandomAccessFilePool accessorPool)
            throws IOException {
        this.recordsRoot = recordsRoot;
        this.accessorPool = accessorPool;
        this.catalog = catalog;
        //noinspection ResultOfMethodCallIgnored
        recordsRoot.mkdirs();

        List<SourceSpec> sources = loadSources();
        loadExistingFiles(sources);
        cleanupOrphaneFiles();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) { return true; }
        if ((obj == null) || (getClass() != obj.getClass())) { return false; }
        CatalogRecordStore that = (CatalogRecordStore)obj;
        return storeList.equals(that.storeList);
    }

    @Override
    public int hashCode() {
        return storeList.hashCode();
    }

    /**
     * Runs the proxy lookup under the read lock so it cannot overlap a deletion in
     * cleanupOrphaneFiles.
     */
    @Override
    public MapEntry<String, CatalogRecord> get(@NotNull String key) {
        Lock lock = this.lock.readLock();
        lock.lock();
        try {
            return super.get(key);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Rebuilds the visible stores from the catalog's sources, preferring a pending store over an
     * active one. A source with neither is still persisted but gets no store. For example, sources
     * [A, B] with A active, B pending and an unversioned store give [unversioned, B, A]. Dropped
     * stores lose their files in cleanup. An IOException becomes an AssertionError.
     */
    public void commit(@NotNull CatalogAttributesBean catalog) {
        try {
            List<SourceSpec> sources = catalog.getRecordSources();
            List<ObjectStore<String, MapEntry<String, CatalogRecord>>> newStoreList = CollectionUtil.arrayListOf();
            Map<SourceSpec, ObjectStore<String, MapEntry<String, CatalogRecord>>> newActiveStores = CollectionUtil.hashMap();
            for (SourceSpec source : sources) {
                assert source.timeStamp != -1;
                ObjectStore<String, MapEntry<String, CatalogRecord>> store = pendingStores.get(source);
                if (store == null) {
                    store = activeStores.get(source);
                }
                if (store != null) {
                    newStoreList.add(store);
                    newActiveStores.put(source, store);
                }
            }
            // The unversioned store is never in the source list, so it is carried over separately.
            ObjectStore<String, MapEntry<String, CatalogRecord>> unversioned = activeStores.get(UNVERSIONED_SOURCE_SPEC);
            if (unversioned != null) {
                newStoreList.add(unversioned);
                newActiveStores.put(UNVERSIONED_SOURCE_SPEC, unversioned);
            }
            // The list is persisted before memory changes, so a failed write leaves the previous
            // stores in effect.
            storeSources(sources);
            Collections.reverse(newStoreList);
            storeList = Collections.unmodifiableList(newStoreList);
            activeStores.clear();
            activeStores.putAll(newActiveStores);
            pendingStores.clear();
            cleanupOrphaneFiles();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private File sourceListFile() {
        return new File(recordsRoot, SOURCE_LIST_FILE_NAME);
    }

    private void loadExistingFiles(@NotNull final List<SourceSpec> sourceList) {
        List<ObjectStore<String, MapEntry<String, CatalogRecord>>> storeList = CollectionUtil.arrayListOf();
        for (SourceSpec sourceSpec : sourceList) {
            ObjectStore<String, MapEntry<String, CatalogRecord>> store = createStore(sourceSpec);
            storeList.add(store);
            activeStores.put(sourceSpec, store);
        }

        // Unversioned records are not in the source list, so their store
        // is loaded whenever its file exists.
        File freeFloating = storeFile(UNVERSIONED_SOURCE_SPEC);
        if (freeFloating.exists()) {
            ObjectStore<String, MapEntry<String, CatalogRecord>> store = createStore(UNVERSIONED_SOURCE_SPEC);
            storeList.add(store);
            activeStores.put(UNVERSIONED_SOURCE_SPEC, store);
        }

        Collections.reverse(storeList);
        this.storeList = Collections.unmodifiableList(storeList);
    }

    private ObjectStore<String, MapEntry<String, CatalogRecord>> createStore(@NotNull final SourceSpec sourceSpec) {
        String sourcePath = sourceSpec.path;
        try {
            long startTime = System.currentTimeMillis();
            File file = storeFile(sourceSpec);
            boolean newFile = !file.exists();
            if (!newFile) {
                LOGGER.log(Level.INFO, "Loading compiled records for: " + sourcePath);
            }
            ObjectStore<String, MapEntry<String, CatalogRecord>> result = BufferBackedStore.bufferBackedStore(
                    new FileBackedSerialBuffer(file, accessorPool),
                    Serializers.STRING_SERIALIZER,
                    MapEntrySerializer.mapEntrySerializer(Serializers.STRING_SERIALIZER,
                            new CatalogRecordBeanSerializer(catalog, sourcePath)));
            if (!newFile) {
                // Adding one keeps the divisor positive: for example, 500 records in 249 ms give
                // 500000 / 250 = 2000 rec/sec.
                long elapsedTime = (System.currentTimeMillis() - startTime) + 1;
                long count = result.size();
                long rate = (count * 1000L) / elapsedTime;
                LOGGER.log(Level.INFO, "Loaded " + count + " records (" + rate + " rec/sec) for: " + sourcePath);
            }
            return result;
        } catch (IOException e) {
            LOGGER.log(Level.INFO, "Failed to load compiled records for " + sourcePath);
            throw new AssertionError(e);
        }
    }

    /**
     * A name is the source file name, '-', the timestamp, then the parent's hex digest and '-'
     * when a parent exists. For example, "dir/x.xml" at 42 gives "x.xml-42", the digest of "dir",
     * and "-". The unversioned spec always gets one fixed name.
     */
    private File storeFile(@NotNull final SourceSpec sourceSpec) {
        if (sourceSpec.path == null) {
            return new File(recordsRoot, "free-floating-records");
        } else {
            File file = new File(sourceSpec.path);
            String path = file.getParent();
            StringBuilder builder = new StringBuilder();
            builder.append(file.getName());
            builder.append('-').append(sourceSpec.timeStamp);
            if (path != null) {
                builder.append(TextUtil.hexDigest(path)).append('-');
            }
            return new File(recordsRoot, builder.toString());
        }
    }

    /**
     * Lists the records directory, spares the source list and the active store files, and deletes
     * the rest through the pool, each deletion under the write lock.
     */
    private void cleanupOrphaneFiles() throws IOException {
        Set<File> files = CollectionUtil.hashSet();
        for (DirectoryIterator iterator = new DirectoryIterator(recordsRoot); iterator.hasNext(); ) {
            File file = iterator.next();
            files.add(file);
        }

        files.remove(sourceListFile());
        for (SourceSpec sourceSpec : activeStores.keySet()) {
            File file = storeFile(sourceSpec);
            files.remove(file);
        }
        for (File file : files) {
            Lock lock = this.lock.writeLock();
            lock.lock();
            try {
                accessorPool.delete(file);
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * The unversioned store is put at the front of a copied list and becomes readable immediately.
     * A versioned store waits in pendingStores for commit.
     */
    private void registerStore(@NotNull final SourceSpec sourceSpec,
                               @NotNull final ObjectStore<String, MapEntry<String, CatalogRecord>> store) {
        if (sourceSpec == UNVERSIONED_SOURCE_SPEC) {
            List<ObjectStore<String, MapEntry<String, CatalogRecord>>> storeList = CollectionUtil.arrayListOf();
            storeList.add(0, store);
            storeList.addAll(this.storeList);
            activeStores.put(UNVERSIONED_SOURCE_SPEC, store);
            this.storeList = Collections.unmodifiableList(storeList);
        } else {
            pendingStores.put(sourceSpec, store);
        }
    }

    private List<SourceSpec> loadSources() throws IOException {
        File file = sourceListFile();
        if (file.exists()) {
            return SerializerUtil.load(SOURCE_LIST_SERIALIZER, file);
        } else {
            return Collections.emptyList();
        }
    }

    private void storeSources(final List<SourceSpec> sources) throws IOException {
        File file = sourceListFile();
        SerializerUtil.store(SOURCE_LIST_SERIALIZER, sources, file);
    }

    /**
     * Versioned specs are looked up only among pending stores. The first write for a source after
     * each commit therefore opens another store over that source's file and parks it as pending,
     * even if an active store exists.
     */
    @NotNull
    @Override
    protected ObjectStore<String, MapEntry<String, CatalogRecord>> getStore(
            @NotNull final MapEntry<String, CatalogRecord> value) {
        SourceSpec sourceSpec = getSourceSpec(value);
        ObjectStore<String, MapEntry<String, CatalogRecord>> result;
        if (sourceSpec == UNVERSIONED_SOURCE_SPEC) {
            result = activeStores.get(sourceSpec);
        } else {
            result = pendingStores.get(sourceSpec);
        }
        if (result == null) {
            result = createStore(sourceSpec);
            registerStore(sourceSpec, result);
        }
        return result;
    }

    /**
     * Returned without locking; later changes replace the field rather than alter this list.
     */
    @NotNull
    @Override
    protected Collection<ObjectStore<String, MapEntry<String, CatalogRecord>>> getStores() {
        return storeList;
    }
}
