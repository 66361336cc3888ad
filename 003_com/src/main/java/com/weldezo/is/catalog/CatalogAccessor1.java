/*
 * Declares the operations of a catalog store keyed by a root id. These cover listing and fetching
 * records, fonts and ICC profiles along with their disabled counterparts; creating, updating,
 * touching and deleting them; clearing their last-modified marks; and reading a change feed
 * through updatesSince and lastUpdated. It extends Disposable, so every implementation also
 * supplies dispose. The two implementations in this package sit at opposite ends: one throws for
 * nearly everything, while the other accepts every write and returns empty or fabricated results.
 */
package com.weldezo.is.catalog;

import com.weldezo.is.catalog.mongo.AliasTable;
import com.weldezo.is.catalog.mongo.DomainInfoTable;
import com.weldezo.is.catalog.mongo.Update;
import com.weldezo.is.catalog.service.publish.RecordKey;
import com.weldezo.is.catalog.service.schema.FontSpec;
import com.weldezo.is.catalog.util.ObjectTypeEnum;
import com.weldezo.is.provider.catalog.CatalogException;
import com.weldezo.is.sleng.FontId;
import com.weldezo.is.sleng.IccProfile;
import com.weldezo.is.util.Disposable;
import com.weldezo.is.util.callbacks.Tuple2;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import scala.Option;
import scala.collection.immutable.List;

public interface CatalogAccessor1 extends Disposable {

    void reset(boolean clear);

    /**
     * Both implementations in this package return an empty list here for any ts, paired with 0
     * from lastUpdated.
     */
    @NotNull List<Update> updatesSince(long ts);

    long lastUpdated();

    @NotNull Collection<String> getDisabledRecordIds(@NotNull String rootId, @NotNull ObjectTypeEnum expectedType) throws CatalogException;

    @NotNull Collection<String> getDisabledRootIds();

    @NotNull Collection<String> getRecordIds(@NotNull String rootId, @NotNull ObjectTypeEnum expectedType) throws CatalogException;

    @NotNull Iterator<CatalogRecord> getRecords(@NotNull String rootId);

    @NotNull Collection<String> getRootIds();

    @NotNull Map<FontId, FontSpec> getFonts(@NotNull String rootId);

    @NotNull Map<String, IccProfile> getProfiles(@NotNull String rootId);

    @NotNull Map<FontId, FontSpec> getDisabledFonts(@NotNull String rootId);

    @NotNull Map<String, IccProfile> getDisabledProfiles(@NotNull String rootId);

    boolean catalogExists(@NotNull String rootId);

    Option<CatalogRecord> getRecord(String rootId, String recordId, ObjectTypeEnum expectedType) throws CatalogException;

    Option<CatalogAttributes> getCatalog(String rootId);

    /**
     * Takes varargs, so a call with no records compiles. The validating implementation ignores its
     * input and the throwing one always throws.
     */
    void addRecords(@NotNull CatalogRecord... records) throws CatalogException;

    void cleanup(long timeout);

    void clearCatalogLastModified(@NotNull String rootId);

    void clearFontLastModified(@NotNull String rootId, @NotNull FontId fontId);

    void clearProfileLastModified(@NotNull String rootId, @NotNull String name);

    void clearRecordLastModified(@NotNull String rootId, @NotNull String recordId, @NotNull ObjectTypeEnum type);

    boolean createCatalog(@NotNull CatalogAttributes catalog);

    /**
     * lastModified here is the com.weldezo.is.util.callbacks Option, not scala.Option. The same
     * applies to the other delete methods, so don't mix the two when calling them.
     */
    boolean deleteCatalog(@NotNull String rootId, @NotNull com.weldezo.is.util.callbacks.Option<Long> lastModified);

    boolean deleteFont(@NotNull String rootId, @NotNull FontId fontId, @NotNull com.weldezo.is.util.callbacks.Option<Long> lastModified);

    boolean deleteProfile(@NotNull String rootId, @NotNull String name, @NotNull com.weldezo.is.util.callbacks.Option<Long> lastModified);

    boolean deleteRecord(@NotNull String rootId, @NotNull String recordId, @NotNull ObjectTypeEnum type, @NotNull com.weldezo.is.util.callbacks.Option<Long> lastModified);

    Iterator<Tuple2<RecordKey, byte[]>> getRecordVersions(String rootId);

    void removeRecordsByType(@NotNull String rootId, @NotNull ObjectTypeEnum type);

    boolean updateCatalog(@NotNull CatalogAttributes catalog);

    boolean updateFont(@NotNull String rootId, @NotNull FontId fontId, @NotNull FontSpec fontSpec);

    boolean updateProfile(@NotNull String rootId, @NotNull String name, @NotNull IccProfile profile);

    boolean updateRecord(@NotNull CatalogRecord record);

    boolean touchRecord(@NotNull String rootId, @NotNull String recordId, ObjectTypeEnum objType);

    DomainInfoTable domainInfo();

    AliasTable companyAliases();
}
