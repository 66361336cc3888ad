/*
 * Provides an accessor that keeps no state and agrees to everything. Lists, maps and iterators
 * come back empty, every root id exists, getCatalog and getRecord build fresh objects from their
 * arguments, and each write, touch or delete returns true without storing anything. Because
 * nothing is kept, a record passed to addRecords never shows up in getRecords, though getRecord
 * fabricates one for any id asked. Only domainInfo and companyAliases throw. Unlike
 * ThrowingCatalogAccessor it has a public default constructor, so each caller may create its own
 * instance.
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
import com.weldezo.is.util.collections.CollectionUtil;
import com.weldezo.is.util.collections.EmptyIterator;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import scala.Option;
import scala.Some;
import scala.collection.immutable.List;

public class ValidatingCatalogAccessor implements CatalogAccessor1 {

    @Override
    public @NotNull Collection<String> getRootIds() {
        return Collections.emptyList();
    }

    @Override public @NotNull Map<FontId, FontSpec> getFonts(@NotNull String rootId) {
        return Collections.emptyMap();
    }

    @Override public @NotNull Map<String, IccProfile> getProfiles(@NotNull String rootId) {
        return Collections.emptyMap();
    }

    @Override public @NotNull Map<FontId, FontSpec> getDisabledFonts(@NotNull String rootId) {
        return Collections.emptyMap();
    }

    @Override public @NotNull Map<String, IccProfile> getDisabledProfiles(@NotNull String rootId) {
        return Collections.emptyMap();
    }

    @Override
    public @NotNull Collection<String> getDisabledRootIds() {
        return Collections.emptyList();
    }

    @Override public @NotNull Collection<String> getRecordIds(@NotNull String rootId, @NotNull ObjectTypeEnum expectedType) throws CatalogException {
        return Collections.emptyList();
    }

    /**
     * Nothing to clear, so both values of clear are ignored.
     */
    @Override
    public void reset(boolean clear) {}

    @Override public @NotNull List<Update> updatesSince(long ts) {
        return List.empty();
    }

    @Override public long lastUpdated() {
        return 0;
    }

    @Override public @NotNull Collection<String> getDisabledRecordIds(@NotNull String rootId, @NotNull ObjectTypeEnum expectedType) throws CatalogException {
        return Collections.emptyList();
    }

    @Override
    public Option<CatalogAttributes> getCatalog(@NotNull String rootId) {
        // Builds a new bean on every call carrying the requested root id. The argument is never
        // null, so Option.apply yields Some, and the cast fixes the Option's type argument to the
        // interface.
        return Option.apply((CatalogAttributes) new CatalogAttributesBean(rootId));
    }

    /**
     * True for any root id, in line with getCatalog never returning None.
     */
    @Override public boolean catalogExists(@NotNull String rootId) {
        return true;
    }

    @Override
    public Option<CatalogRecord> getRecord(@NotNull String rootId, @NotNull String recordId, @Nullable ObjectTypeEnum expectedType) throws CatalogException {
        // A null expectedType falls back to ObjectTypeEnum.IS: getRecord("r1", "x", null) yields
        // record x of type IS, while a non-null type is used as given.
        CatalogRecord result = CatalogRecord.catalogRecord(recordId, expectedType != null ? expectedType : ObjectTypeEnum.IS);
        // catalogRecord takes only id and type, so the root id is set afterwards to make the
        // record report the root it was asked for.
        result.setRootId(rootId);
        return Some.apply(result);
    }

    @Override
    public @NotNull Iterator<CatalogRecord> getRecords(@NotNull String rootId) {
        // Always empty, even after addRecords, because nothing is stored.
        return CollectionUtil.iterator(Collections.<CatalogRecord>emptyList());
    }

    @Override
    public boolean updateCatalog(@NotNull CatalogAttributes catalog) {
        return true;
    }

    @Override
    public boolean updateRecord(@NotNull CatalogRecord record) {
        return true;
    }

    @Override public boolean touchRecord(@NotNull String rootId, @NotNull String recordId, ObjectTypeEnum objType) {
        return true;
    }

    @Override
    public boolean createCatalog(@NotNull CatalogAttributes catalog) {
        return true;
    }

    /**
     * Discards the records, including an empty varargs array, and never throws CatalogException
     * despite the declaration.
     */
    @Override
    public void addRecords(@NotNull CatalogRecord... records) throws CatalogException {
    }

    @Override
    public void removeRecordsByType(@NotNull String rootId, @NotNull ObjectTypeEnum type) {
    }

    /**
     * Empty, consistent with getRecords holding nothing.
     */
    @Override public Iterator<Tuple2<RecordKey, byte[]>> getRecordVersions(String rootId) {
        return EmptyIterator.emptyIterator();
    }

    @Override
    public boolean deleteCatalog(@NotNull String rootId, @NotNull com.weldezo.is.util.callbacks.Option<Long> lastModified) {
        return true;
    }

    @Override
    public boolean deleteRecord(@NotNull String rootId, @NotNull String recordId, @NotNull ObjectTypeEnum type, @NotNull com.weldezo.is.util.callbacks.Option<Long> lastModified) {
        return true;
    }

    @Override
    public boolean updateFont(@NotNull String rootId, @NotNull FontId fontId, @NotNull FontSpec fontSpec) {
        return true;
    }

    @Override
    public boolean deleteFont(@NotNull String rootId, @NotNull FontId fontId, @NotNull com.weldezo.is.util.callbacks.Option<Long> lastModified) {
        return true;
    }

    @Override
    public boolean updateProfile(@NotNull String rootId, @NotNull String name, @NotNull IccProfile profile) {
        return true;
    }

    @Override
    public boolean deleteProfile(@NotNull String rootId, @NotNull String name, @NotNull com.weldezo.is.util.callbacks.Option<Long> lastModified) {
        return true;
    }

    @Override public void cleanup(long timeout) {}

    /**
     * The clear methods are no-ops since there is no last-modified mark to reset.
     */
    @Override public void clearCatalogLastModified(@NotNull String rootId) {

    }

    @Override
    public void clearFontLastModified(@NotNull String rootId, @NotNull FontId fontId) {

    }

    @Override
    public void clearProfileLastModified(@NotNull String rootId, @NotNull String name) {

    }

    @Override public void clearRecordLastModified(@NotNull String rootId, @NotNull String recordId, @NotNull ObjectTypeEnum type) {

    }

    /**
     * Throws, so code needing the domain table or company aliases fails here just as with
     * ThrowingCatalogAccessor.
     */
    @Override public @NotNull DomainInfoTable domainInfo() {
        throw new UnsupportedOperationException();
    }

    @Override public AliasTable companyAliases() {
        throw new UnsupportedOperationException("companyAliases");
    }

    /**
     * No resources are held, so disposal does nothing.
     */
    @Override public void dispose() {}
}
