/*
 * Provides a single shared accessor that recognises only the empty root id. getCatalog and
 * catalogExists succeed for that id alone, the change feed is always empty with lastUpdated at 0,
 * and cleanup and dispose do nothing. Every other method throws UnsupportedOperationException.
 * Callers reach it only through throwingCatalogAccessor, which hands out the one instance typed as
 * the interface.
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
import com.weldezo.is.util.callbacks.Tuple2;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import scala.Option;
import scala.Some;
import scala.collection.immutable.List;

public class ThrowingCatalogAccessor implements CatalogAccessor1 {

    /**
     * Returned by getCatalog for the empty root id; one instance serves every such call, so all
     * callers receive the same object.
     */
    private static final CatalogAttributesBean DUMMY_ROOT = new CatalogAttributesBean("");

    /**
     * Created eagerly at class initialisation; together with the private constructor it makes this
     * the only instance.
     */
    private static final ThrowingCatalogAccessor INSTANCE = new ThrowingCatalogAccessor();

    /**
     * Typed as CatalogAccessor1 so callers depend only on the interface; repeated calls return the
     * same object.
     */
    public static CatalogAccessor1 throwingCatalogAccessor() {
        return INSTANCE;
    }

    @Override
    public @NotNull Collection<String> getRootIds() {
        throw new UnsupportedOperationException("getRootIds");
    }

    @Override public @NotNull Map<FontId, FontSpec> getFonts(@NotNull String rootId) {
        throw new UnsupportedOperationException("getFonts");
    }

    @Override public @NotNull Map<String, IccProfile> getProfiles(@NotNull String rootId) {
        throw new UnsupportedOperationException("getProfiles");
    }

    @Override public @NotNull Map<FontId, FontSpec> getDisabledFonts(@NotNull String rootId) {
        throw new UnsupportedOperationException("getDisabledFonts");
    }

    @Override public @NotNull Map<String, IccProfile> getDisabledProfiles(@NotNull String rootId) {
        throw new UnsupportedOperationException("getDisabledProfiles");
    }

    @Override
    public @NotNull Collection<String> getDisabledRootIds() {
        throw new UnsupportedOperationException("getDisabledRootIds");
    }

    @Override
    public @NotNull Collection<String> getRecordIds(@NotNull String rootId, @NotNull ObjectTypeEnum expectedType) {
        throw new UnsupportedOperationException("getRecordIds");
    }

    @Override
    public void reset(boolean clear) {
        throw new UnsupportedOperationException("reset");
    }

    /**
     * Returns an empty list for any timestamp rather than throwing, so a caller reading the change
     * feed gets no updates instead of an exception.
     */
    @Override @NotNull
    public List<Update> updatesSince(long ts) {
        return List.empty();
    }

    /**
     * Reports 0, matching the always-empty feed from updatesSince.
     */
    @Override public long lastUpdated() {
        return 0;
    }

    @Override public @NotNull Collection<String> getDisabledRecordIds(@NotNull String rootId, @NotNull ObjectTypeEnum expectedType) throws CatalogException {
        throw new UnsupportedOperationException("getDisabledRecordIds");
    }


    /**
     * Only the exact empty string passes: getCatalog("") returns Some(DUMMY_ROOT), while
     * getCatalog("main") or even getCatalog(" ") throws an IllegalArgumentException whose message
     * points at the mongodb configuration. A null rootId fails earlier with a NullPointerException
     * from isEmpty.
     */
    @Override @Nullable
    public Option<CatalogAttributes> getCatalog(@NotNull String rootId) {
        if (rootId.isEmpty()) {
            return Some.apply(DUMMY_ROOT);
        }
        throw new IllegalArgumentException("Only empty rootId is supported by ThrowingCatalogAccessor (check if mongodb is configured properly)");
    }

    /**
     * Agrees with getCatalog: true exactly for the root id that getCatalog answers instead of
     * throwing, false for any other, so checking first avoids the exception.
     */
    @Override public boolean catalogExists(@NotNull String rootId) {
        return rootId.isEmpty();
    }

    /**
     * Throws even for the empty root id that getCatalog accepts; only the catalog-level lookups
     * succeed for it.
     */
    @Override @Nullable
    public Option<CatalogRecord> getRecord(@NotNull String rootId, @NotNull String recordId, @Nullable ObjectTypeEnum expectedType) throws CatalogException {
        throw new UnsupportedOperationException("getRecord");
    }

    @Override
    public @NotNull Iterator<CatalogRecord> getRecords(@NotNull String rootId) {
        throw new UnsupportedOperationException("getRecords");
    }

    @Override
    public boolean updateCatalog(@NotNull CatalogAttributes catalog) {
        throw new UnsupportedOperationException("updateCatalog");
    }

    @Override
    public boolean updateRecord(@NotNull CatalogRecord record) {
        throw new UnsupportedOperationException("updateRecord");
    }

    @Override public boolean touchRecord(@NotNull String rootId, @NotNull String recordId, ObjectTypeEnum objType) {
        throw new UnsupportedOperationException("touchRecord");
    }

    @Override
    public boolean createCatalog(@NotNull CatalogAttributes catalog) {
        throw new UnsupportedOperationException("addCatalog");
    }

    @Override
    public void addRecords(@NotNull CatalogRecord... records) throws CatalogException {
        throw new UnsupportedOperationException("addRecord");
    }

    @Override
    public void removeRecordsByType(@NotNull String rootId, @NotNull ObjectTypeEnum type) {
        throw new UnsupportedOperationException("removeRecordsByType");
    }

    @Override public Iterator<Tuple2<RecordKey, byte[]>> getRecordVersions(String rootId) {
        throw new UnsupportedOperationException("getRecordVersions");
    }

    @Override
    public boolean deleteCatalog(@NotNull String rootId, @NotNull com.weldezo.is.util.callbacks.Option<Long> lastModified) {
        throw new UnsupportedOperationException("disableCatalog");
    }

    @Override
    public boolean deleteRecord(@NotNull String rootId, @NotNull String recordId, @NotNull ObjectTypeEnum type, @NotNull com.weldezo.is.util.callbacks.Option<Long> lastModified) {
        throw new UnsupportedOperationException("disableRecord");
    }

    @Override
    public boolean updateFont(@NotNull String rootId, @NotNull FontId fontId, @NotNull FontSpec fontSpec) {
        throw new UnsupportedOperationException("updateFont");
    }

    @Override
    public boolean deleteFont(@NotNull String rootId, @NotNull FontId fontId, @NotNull com.weldezo.is.util.callbacks.Option<Long> lastModified) {
        throw new UnsupportedOperationException("deleteFont");
    }

    @Override
    public boolean updateProfile(@NotNull String rootId, @NotNull String name, @NotNull IccProfile profile) {
        throw new UnsupportedOperationException("updateProfile");
    }

    @Override
    public boolean deleteProfile(@NotNull String rootId, @NotNull String name, @NotNull com.weldezo.is.util.callbacks.Option<Long> lastModified) {
        throw new UnsupportedOperationException("removeProfile");
    }

    /**
     * Ignores the timeout and returns at once; one of the few methods here that does not throw.
     */
    @Override public void cleanup(long timeout) {}

    @Override
    public void clearCatalogLastModified(@NotNull String rootId) {
        throw new UnsupportedOperationException("clearCatalogLastModified");    }

    @Override
    public void clearFontLastModified(@NotNull String rootId, @NotNull FontId fontId) {
        throw new UnsupportedOperationException("clearFontLastModified");
    }

    @Override
    public void clearProfileLastModified(@NotNull String rootId, @NotNull String name) {
        throw new UnsupportedOperationException("clearProfileLastModified");
    }

    @Override public void clearRecordLastModified(@NotNull String rootId, @NotNull String recordId, @NotNull ObjectTypeEnum type) {
        throw new UnsupportedOperationException("clearRecordLastModified");
    }

    /**
     * Throws without a message, unlike the other unsupported methods.
     */
    @Override public @NotNull DomainInfoTable domainInfo() {
        throw new UnsupportedOperationException();
    }

    @Override
    public AliasTable companyAliases() {
        throw new UnsupportedOperationException("companyAliases");
    }

    /**
     * Does nothing, so disposing the shared instance leaves it usable for every other holder.
     */
    @Override
    public void dispose() {}

    /**
     * Private so that INSTANCE stays the only object; obtain it through throwingCatalogAccessor.
     */
    private ThrowingCatalogAccessor() {}
}
