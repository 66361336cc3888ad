/*
 * Copies each file-side catalog into the database so the database matches it, working only on
 * catalogs whose database copy is absent or has autosync switched on. resync picks root ids by
 * regex and hands each one to resyncCatalog. If catalogAccessor no longer finds the catalog, the
 * database copy is deleted. Otherwise both sides are reduced to maps from record key to digest
 * bytes, and the private overload compares them: keys only in the database are deleted, keys only
 * in the file are added, and keys whose digests differ are rewritten. Catalog attributes, fonts
 * and profiles are written on every sync, whatever the record comparison finds.
 */
package com.weldezo.is.catalog.service.publish;

import com.weldezo.is.catalog.CatalogAccessor;
import com.weldezo.is.catalog.CatalogAccessor1;
import com.weldezo.is.catalog.CatalogAttributes;
import com.weldezo.is.catalog.CatalogAttributesBean;
import com.weldezo.is.catalog.CatalogRecord;
import com.weldezo.is.catalog.client.CatalogUtil;
import com.weldezo.is.catalog.serialization.CatalogMappings;
import com.weldezo.is.catalog.service.schema.FontSpec;
import com.weldezo.is.catalog.util.ObjectTypeEnum;
import com.weldezo.is.provider.catalog.CatalogException;
import com.weldezo.is.scalautil.javautil.OptionUtil;
import com.weldezo.is.sleng.FontId;
import com.weldezo.is.sleng.IccProfile;
import com.weldezo.is.util.callbacks.Option;
import com.weldezo.is.util.callbacks.Tuple2;
import com.weldezo.is.util.collections.CollectionUtil;
import com.weldezo.is.util.collections.serialized.MemoryBackedSerializedMap;
import com.weldezo.is.util.serializers.ByteArraySerializer;
import com.weldezo.is.util.serializers.Serializer;
import com.weldezo.is.util.serializers.SerializerUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CatalogResyncServicePS implements CatalogResyncService {

  @NotNull
  private static final Logger LOGGER = Logger.getLogger(CatalogResyncServicePS.class.getName());

  /**
   * Shared empty timestamp option, so every delete issued here carries no timestamp.
   */
  private static final Option<Long> NO_TIME_STAMP = Option.none();

  @NotNull
  private final CatalogAccessor catalogAccessor;
  @NotNull
  private final CatalogAccessor1 databaseAccessor;

  public CatalogResyncServicePS(@NotNull CatalogAccessor catalogAccessor,
                                @NotNull CatalogAccessor1 databaseAccessor) {
    this.catalogAccessor = catalogAccessor;
    this.databaseAccessor = databaseAccessor;
  }

  @Override
  @NotNull
  public List<String> resync(@NotNull String pattern) throws CatalogException {
    final List<String> matchingCatalogs = CollectionUtil.list();
    for (String rootId : catalogAccessor.getRootIds()) {
      if (rootId.matches(pattern)) {
        matchingCatalogs.add(rootId);
      }
    }

    final List<String> result = CollectionUtil.list();
    for (String rootId : matchingCatalogs) {
      resyncCatalog(rootId);
      result.add(rootId);
    }

    return result;
  }

  @Override
  public void resyncCatalog(@NotNull String rootId) throws CatalogException {
    if (isAutosyncEnabled(rootId)) {
      // A null result means the file side has no catalog for this id, so the database copy is
      // removed.
      final CatalogAttributesBean catalog = getFidCatalog(rootId);

      if (catalog == null) {
        LOGGER.log(Level.INFO, "Deleting database catalog: '" + rootId + "'...");
        databaseAccessor.deleteCatalog(rootId, NO_TIME_STAMP);
        LOGGER.log(Level.INFO, "Database catalog deleted: '" + rootId);
      } else {
        // Old digests come from the database and new ones are computed from the file catalog. Both
        // maps use the same RecordKey, so the diff can match entries by key.
        Map<RecordKey, byte[]> oldVersions = getRecordVersions(rootId);
        Map<RecordKey, byte[]> newVersions = recordVersions(catalog);
        resyncCatalog(rootId, oldVersions, newVersions);
      }
    } else {
      LOGGER.info("Autosync is disabled for '" + rootId + "'. ignoring catalog file changes");
    }
  }

  private void resyncCatalog(@NotNull String rootId,
                             @NotNull Map<RecordKey, byte[]> oldVersions,
                             @NotNull Map<RecordKey, byte[]> newVersions)
          throws CatalogException {
    if (isAutosyncEnabled(rootId)) {
      LOGGER.log(Level.INFO, "Updating database catalog '" + rootId + '\'');
      final scala.Option<CatalogAttributes> databaseCatalog = databaseAccessor.getCatalog(rootId);
      final CatalogAttributesBean catalog = (CatalogAttributesBean) catalogAccessor.find(rootId);
      assert catalog != null;
      // Carries over the database's useDatabase flag so the updateCatalog call keeps the
      // database-side setting instead of replacing it with the file value.
      if (databaseCatalog.isDefined()) {
        catalog.setUseDatabase(databaseCatalog.get().getUseDatabase());
      }
      databaseAccessor.updateCatalog(catalog);

      for (Map.Entry<FontId, FontSpec> entry : catalog.getFonts().entrySet()) {
        databaseAccessor.updateFont(rootId, entry.getKey(), entry.getValue());
      }

      for (Map.Entry<String, IccProfile> entry : catalog.getProfiles().entrySet()) {
        databaseAccessor.updateProfile(rootId, entry.getKey(), entry.getValue());
      }

      int removedCount = 0;
      int updatedCount = 0;
      // For each database key: if the file has no digest, the record is deleted; if both digests
      // exist but their bytes differ, the two records are compared in full.
      for (Map.Entry<RecordKey, byte[]> entry : oldVersions.entrySet()) {
        final RecordKey key = entry.getKey();
        final byte[] newVersion = newVersions.get(key);
        if (newVersion == null) {
          databaseAccessor.deleteRecord(rootId, key.id, key.type, NO_TIME_STAMP);
          removedCount++;
        } else if (!Arrays.equals(entry.getValue(), newVersion)) {
          // Both records pass through the same serializer before equals, so the two sides are
          // compared in one form. When they still match, only a warning is logged and the record
          // counts as neither removed nor modified.
          final Serializer<CatalogRecord>
                  recordSerializer = CatalogMappings.catalogMappings().recordSerializer();
          final CatalogRecord record =
                  SerializerUtil.reserialize(recordSerializer,
                                             catalog.getRecord(key.id, key.type));
          final CatalogRecord databaseRecord =
                  SerializerUtil.reserialize(recordSerializer,
                                             OptionUtil.toNullable(
                                                     databaseAccessor.getRecord(rootId,
                                                                                key.id,
                                                                                key.type)));
          if (record.equals(databaseRecord)) {
            final String message = "Catalog records are the same while their signatures differ: "
                    + key.id + ':' + key.type;
            LOGGER.log(Level.WARNING, message);
          } else {
            databaseAccessor.addRecords(record);
            updatedCount++;
          }
        }
      }

      int addedCount = 0;
      // Keys present only on the file side are new records and are added as they are, with no
      // further comparison.
      for (RecordKey key : newVersions.keySet()) {
        if (!oldVersions.containsKey(key)) {
          final CatalogRecord record = catalog.getRecord(key.id, key.type);
          assert record != null;
          databaseAccessor.addRecords(record);
          addedCount++;
        }
      }
      // Logs the three counters, for example "added: 2, removed: 1, modified: 3".
      LOGGER.log(Level.INFO,
                 "Database catalog '"
                         + rootId
                         + "' updated. added: "
                         + addedCount
                         + ", removed: "
                         + removedCount
                         + ", modified: "
                         + updatedCount);
    } else {
      LOGGER.info("Autosync is disabled for '" + rootId + "'. ignoring catalog file changes");
    }
  }

  @Override
  @NotNull
  public Map<RecordKey, byte[]> recordVersions(@NotNull CatalogAttributes catalog) {
    final String rootId = catalog.getRootId();
    if (isAutosyncEnabled(rootId)) {
      LOGGER.info("Computing file catalog record versions: "
                          + rootId
                          + ':'
                          + catalog.getCompileTimeStamp());
      final long startTime = System.currentTimeMillis();
      final MemoryBackedSerializedMap<RecordKey, byte[]> map =
              MemoryBackedSerializedMap.memoryBackedSerializedMap(RecordKey.recordKeySerializer(),
                                                                  (Serializer) ByteArraySerializer.byteArraySerializer());
      final Map<String, CatalogRecord> records = catalog.getRecords();
      for (CatalogRecord record : records.values()) {
        final ObjectTypeEnum type = record.getType();
        if (type != ObjectTypeEnum.IR_VNT && type != ObjectTypeEnum.IR_MAT) {
          final RecordKey key = RecordKey.recordKey(record.getId(), type);
          if (!map.containsKey(key)) {
            final byte[] version = CatalogUtil.digest(record);
            map.put(key, version);
          }
        }
      }
      // Elapsed time is held to at least 1 ms so the rate division cannot divide by zero. For
      // example, 5000 records in 250 ms logs 5000*1000/250 = 20000.
      long dt = Math.max(1L, System.currentTimeMillis() - startTime);
      LOGGER.info(
              "Done computing file catalog record versions for '" + rootId + ':' + catalog.getCompileTimeStamp() + "'. "
                      + map.size() + " records in " + dt + " ms,  " + (map.size() * 1000 / dt) + " rec/sed");
      return map;
    } else {
      LOGGER.info("Autosync is disabled for '" + rootId + "'. skipping computing file catalog record versions");
      return Collections.emptyMap();
    }
  }

  @Nullable
  private CatalogAttributesBean getFidCatalog(@NotNull String rootId) {
    return (CatalogAttributesBean) catalogAccessor.find(rootId);
  }

  /**
   * Copies the digests from the database iterator into an in-memory serialized map. If a key
   * appears twice, the later entry replaces the earlier one. Returns an empty map when autosync is
   * off.
   */
  private Map<RecordKey, byte[]> getRecordVersions(String rootId) {
    if (isAutosyncEnabled(rootId)) {
      LOGGER.info("Computing mongodb catalog record versions for '" + rootId + '\'');
      long startTime = System.currentTimeMillis();
      final MemoryBackedSerializedMap<RecordKey, byte[]> map =
              MemoryBackedSerializedMap.memoryBackedSerializedMap(RecordKey.recordKeySerializer(),
                                                                  (Serializer) ByteArraySerializer.byteArraySerializer());
      final Iterator<Tuple2<RecordKey, byte[]>> records = databaseAccessor.getRecordVersions(rootId);
      for (Tuple2<RecordKey, byte[]> el : CollectionUtil.iterable(records)) {
        map.put(el.v1, el.v2);
      }
      long dt = Math.max(1L, System.currentTimeMillis() - startTime);
      LOGGER.info("Done computing mongodb catalog record versions for '"
                          + rootId
                          + "'. "
                          + map.size()
                          + " records in "
                          + dt
                          + " ms,  "
                          + (map.size() * 1000 / dt)
                          + " rec/sed");
      return map;
    } else {
      LOGGER.info("Autosync is disabled for '" + rootId + "'. skipping computing mongodb catalog record versions");
      return Collections.emptyMap();
    }
  }

  /**
   * True when the database has no copy yet, so a new catalog is always synced, or when its stored
   * autosync flag is set.
   */
  private boolean isAutosyncEnabled(String rootId) {
    final scala.Option<CatalogAttributes> databaseCatalog = databaseAccessor.getCatalog(rootId);
    return databaseCatalog.isEmpty() || databaseCatalog.get().getAutosyncEnabled();
  }
}
