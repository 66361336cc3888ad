/*
 * Keeps catalog attributes, keyed by root id, in a map whose entries are stored as files under the
 * "attributes" subdirectory of a root directory. The constructor first reads version.txt in the
 * root directory. If the stored number differs from COMPILED_CATALOG_VERSION, it deletes and
 * recreates the directory. Only then does it open the map, and if opening throws StoreException it
 * wipes the directory, reinitialises it and opens the map again. Every Dao operation then reads or
 * writes that one map. Records are put into each catalog's own record map, not into catalogMap.
 */
package com.weldezo.is.catalog.fid;

import com.weldezo.is.catalog.CatalogAttributes;
import com.weldezo.is.catalog.CatalogAttributesBean;
import com.weldezo.is.catalog.CatalogRecord;
import com.weldezo.is.catalog.client.CatalogUtil;
import com.weldezo.is.catalog.Dao;
import com.weldezo.is.util.FileUtil;
import com.weldezo.is.util.collections.serialized.CachingMapEntryStoreProxy;
import com.weldezo.is.util.collections.serialized.DirectoryBackedStore;
import com.weldezo.is.util.collections.serialized.StoreBackedMap;
import com.weldezo.is.util.collections.serialized.StoreException;
import com.weldezo.is.util.io.RandomAccessFilePool;
import com.weldezo.is.util.serializers.MapEntrySerializer;
import com.weldezo.is.util.serializers.Serializer;
import com.weldezo.is.util.serializers.Serializers;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FidCatalogDao implements Dao {
  @NotNull
  private static final Logger LOGGER = Logger.getLogger(FidCatalogDao.class.getName());

  /**
   * Value written to version.txt. When it changes, every existing compiled directory counts as
   * stale, so the next construction deletes and rebuilds it.
   */
  private static final int COMPILED_CATALOG_VERSION = 5005;

  /**
   * Keys are root ids, since commit and save use getRootId().
   */
  @NotNull
  private final Map<String, CatalogAttributesBean> catalogMap;

  /**
   * checkVersion must run before the map is opened, because it may delete rootDir and the store
   * would then sit on removed files.
   */
  public FidCatalogDao(@NotNull File rootDir, @NotNull RandomAccessFilePool accessorPool) throws IOException {
    checkVersion(rootDir);
    catalogMap = createCatalogMap(rootDir, accessorPool);
  }

  /**
   * One serializer is built against rootDir and reused for both attempts. Only the first
   * StoreException is caught, so a failure on the retry is not handled here.
   */
  private static StoreBackedMap<String, CatalogAttributesBean> createCatalogMap(@NotNull File rootDir,
                                                                                @NotNull RandomAccessFilePool accessorPool)
    throws IOException {
    Serializer<CatalogAttributesBean> serializer = new CatalogAttributesSerializer(rootDir, accessorPool);
    File attributesRoot = new File(rootDir, "attributes");
    try {
      return createCatalogMap(serializer, attributesRoot);
    } catch (StoreException e) {
      LOGGER.log(Level.SEVERE, "Failed to reload catalog files, recompilation forced", e);
      FileUtils.forceDelete(rootDir);
      // Recreates the directory and rewrites version.txt, so the freshly compiled files carry the
      // current version.
      initCompiledFiles(rootDir);
      return createCatalogMap(serializer, attributesRoot);
    }
  }

  private static StoreBackedMap<String, CatalogAttributesBean> createCatalogMap(Serializer<CatalogAttributesBean> serializer,
                                                                               File attributesRoot) throws IOException {
    // Layers from the inside out: a directory store keyed by strings whose values are serialized
    // as (string, bean) map entries, a caching proxy over it, and a StoreBackedMap exposing it as
    // a Map.
    return StoreBackedMap.storeBackedMap(CachingMapEntryStoreProxy.cachingMapEntryStoreProxy(
      DirectoryBackedStore.directoryBackedStore(attributesRoot, Serializers.STRING_SERIALIZER,
                                                        MapEntrySerializer.mapEntrySerializer(Serializers.STRING_SERIALIZER, serializer))));
  }

  private static void checkVersion(File rootDir) throws IOException {
    File versionFile = versionFile(rootDir);
    // -1 stands for a missing version file and can never equal the compiled version, so a
    // directory without version.txt is always rebuilt.
    int version = -1;
    if (versionFile.exists()) {
      String versionString = FileUtils.readFileToString(versionFile, "UTF-8");
      // The file must hold only the decimal number; any other content makes Integer.parseInt throw
      // NumberFormatException out of the constructor.
      version = Integer.parseInt(versionString);
    }
    // For example, a file holding "5004" mismatches 5005, so the whole directory is wiped.
    if (version != COMPILED_CATALOG_VERSION) {
      LOGGER.log(Level.WARNING, "Compiled catalog version mismatch detected. Forcing catalog recompilation.");
      initCompiledFiles(rootDir);
    }
  }

  @NotNull
  private static File versionFile(@NotNull File rootDir) {
    return new File(rootDir, "version.txt");
  }

  /**
   * Deletes everything under rootDir, including the attributes store, so afterwards the directory
   * holds only version.txt.
   */
  private static void initCompiledFiles(@NotNull File rootDir) throws IOException {
    if (rootDir.exists()) {
      FileUtils.forceDelete(rootDir);
    }
    FileUtil.mkdir(rootDir);
    FileUtils.writeStringToFile(versionFile(rootDir), String.valueOf(COMPILED_CATALOG_VERSION), "UTF-8");
  }

  @Override
  @NotNull
  public Collection<String> getRootIds() {
    return catalogMap.keySet();
  }

  @Override
  @Nullable
  public CatalogAttributes find(@NotNull String name) {
    return catalogMap.get(name);
  }

  @Override
  public void remove(@NotNull String name) {
    // The name must already be present; with assertions off, an unknown name gives null and
    // getRecords throws NullPointerException.
    CatalogAttributesBean catalog = catalogMap.get(name);
    assert catalog !=null;
    Map<String, CatalogRecord> records = catalog.getRecords();
    records.clear();
    catalogMap.remove(name);
  }

  @Override
  public void commit(@NotNull CatalogAttributesBean catalog) {
    catalogMap.put(catalog.getRootId(), catalog);
  }

  @Override
  public void save(@NotNull CatalogAttributes catalog) {
    // Only CatalogAttributesBean instances are accepted; any other implementation throws
    // ClassCastException.
    catalogMap.put(catalog.getRootId(), (CatalogAttributesBean)catalog);
  }

  @Override
  public void update(@NotNull CatalogAttributes catalog) {
    // Same as save: a put that replaces any entry with the same root id.
    save(catalog);
  }

  @Override
  public void saveRecords(@NotNull List<CatalogRecord> records) {
    // An empty list is a no-op.
    if (records.isEmpty()) {
      return;
    }
    // All records go into the catalog of the first record, so callers must pass records of a
    // single catalog.
    CatalogAttributes catalog = records.get(0).getCatalog();
    assert catalog != null;
    for (CatalogRecord record : records) {
      Map<String, CatalogRecord> dst = catalog.getRecords();
      String id = record.getId();
      String type = CatalogUtil.createCatalogRecordPrefix(record.getType());
      // Keys combine the type prefix and the id, as prefix + ':' + id, so a later record with the
      // same type and id replaces an earlier one. Nothing here writes the catalog back to
      // catalogMap.
      dst.put(type + ':' + id, record);
    }
  }

  @Override
  public CatalogAttributesBean load(@NotNull CatalogAttributesBean catalog) {
    // Returns its argument unchanged and checks membership only when assertions are enabled.
    assert catalogMap.containsKey(catalog.getRootId());
    return catalog;
  }

  @Override
  public void clear() {
    catalogMap.clear();
  }
}
