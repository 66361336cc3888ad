/*
 * Implements each method here by calling the same method of the delegate given at construction
 * with the same arguments, returning its result and letting any exception through. The class holds
 * no state but the delegate, so catalogs, records, fonts, profiles, domains and aliases all behave
 * as the delegate makes them. The class is abstract and its constructor protected, so it is used
 * only through subclasses, which can override single calls and keep forwarding for the rest.
 */
package com.weldezo.is.catalog.util;

import com.weldezo.is.catalog.CatalogAttributes;
import com.weldezo.is.catalog.CatalogRecord;
import com.weldezo.is.catalog.DomainInfo;
import com.weldezo.is.catalog.service.publish.CatalogPublishService;
import com.weldezo.is.catalog.service.publish.PublishResult;
import com.weldezo.is.catalog.service.publish.PublishedFont;
import com.weldezo.is.catalog.service.publish.PublishedProfile;
import com.weldezo.is.catalog.service.publish.PublishingAction;
import com.weldezo.is.provider.catalog.CatalogException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A CatalogPublishService that hands each call to the service it is made with (a client of the
 * remote one, see CatalogPublishSoapProxy).
 */
public abstract class CatalogPublishProxy implements CatalogPublishService {

    /**
     * Final and set once, so a proxy always forwards to the same service. The constructor does not
     * check for null; a null delegate makes every call throw NullPointerException.
     */
    @NotNull
    private final CatalogPublishService delegate;

    protected CatalogPublishProxy(@NotNull CatalogPublishService delegate) {
        this.delegate = delegate;
    }

    @Override
    public void reset() {
        // Whatever reset means, it happens in the delegate; the proxy keeps nothing to clear.
        delegate.reset();
    }

    @Override
    public int getCatalogCount() {
        return delegate.getCatalogCount();
    }

    @NotNull
    @Override
    public String[] getCatalogIds() {
        return delegate.getCatalogIds();
    }

    @Override
    public long[] getCatalogTimeStamps(@NotNull String[] rootIds) {
        // The caller's array goes to the delegate by reference, and the delegate's result array is
        // returned as it is.
        return delegate.getCatalogTimeStamps(rootIds);
    }

    @Override
    public long[] getRecordTimeStamps(@NotNull String rootId, @NotNull ObjectTypeEnum type, @NotNull String[] recordIds) throws CatalogException {
        // A CatalogException from the delegate reaches the caller unwrapped, as do those of the
        // other throwing methods.
        return delegate.getRecordTimeStamps(rootId, type, recordIds);
    }

    @Override
    public int getRecordCount(@NotNull String rootId, @NotNull ObjectTypeEnum type) throws CatalogException {
        return delegate.getRecordCount(rootId, type);
    }

    @NotNull
    @Override
    public String[] getOutdatedCatalogIds(long lastModified) {
        return delegate.getOutdatedCatalogIds(lastModified);
    }

    @NotNull
    @Override
    public String[] getOutdatedRecordIds(@NotNull String rootId, @NotNull ObjectTypeEnum type, long lastModified) throws CatalogException {
        return delegate.getOutdatedRecordIds(rootId, type, lastModified);
    }

    @NotNull
    @Override
    public String[] getRecordIds(@NotNull String rootId, @NotNull ObjectTypeEnum expectedType) throws CatalogException {
        return delegate.getRecordIds(rootId, expectedType);
    }

    @Nullable
    @Override
    public CatalogAttributes getCatalog(@NotNull String rootId) {
        // A null from the delegate, for an unknown root, is passed back as is, with no substitute.
        return delegate.getCatalog(rootId);
    }

    @Nullable
    @Override
    public CatalogRecord getRecord(@NotNull String rootId, @NotNull String recordId, @Nullable ObjectTypeEnum recordType) throws CatalogException {
        return delegate.getRecord(rootId, recordId, recordType);
    }

    @NotNull
    @Override
    public PublishResult[] updateCatalogs(PublishingAction action, @NotNull CatalogAttributes... catalogs) {
        // The varargs reach the delegate as one array, whether the caller passed the catalogs
        // singly or as an array.
        return delegate.updateCatalogs(action, catalogs);
    }

    @NotNull
    @Override
    public PublishResult[] updateRecords(PublishingAction action, @NotNull CatalogRecord[] records) throws CatalogException {
        return delegate.updateRecords(action, records);
    }

    @NotNull
    @Override
    public PublishResult[] removeCatalogs(@NotNull String... rootIds) {
        // One PublishResult array comes back from the delegate for the whole batch, not one call
        // per root id.
        return delegate.removeCatalogs(rootIds);
    }

    @NotNull
    @Override
    public PublishResult[] removeRecordsByType(@NotNull String rootId, @NotNull ObjectTypeEnum... types) {
        return delegate.removeRecordsByType(rootId, types);
    }

    @NotNull
    @Override
    public PublishedFont[] getFonts(@NotNull String rootId) throws CatalogException {
        return delegate.getFonts(rootId);
    }

    @NotNull
    @Override
    public PublishResult[] updateFonts(PublishingAction action, @NotNull PublishedFont... fonts) throws CatalogException {
        return delegate.updateFonts(action, fonts);
    }

    @NotNull
    @Override
    public PublishedProfile[] getProfiles(@NotNull String rootId) throws CatalogException {
        return delegate.getProfiles(rootId);
    }

    @NotNull
    @Override
    public PublishResult[] updateProfiles(PublishingAction action, @NotNull PublishedProfile... profiles) throws CatalogException {
        return delegate.updateProfiles(action, profiles);
    }

    @NotNull
    @Override
    public String[] getDomains() {
        return delegate.getDomains();
    }

    @Nullable
    @Override
    public DomainInfo getDomainInfo(@NotNull String domain) {
        // May be null, as the delegate returns it.
        return delegate.getDomainInfo(domain);
    }

    @Override
    public boolean updateDomainInfo(PublishingAction action, String domain, DomainInfo domainInfo) {
        // Passes action, domain and info as given; the delegate decides whether the update counts
        // as done.
        return delegate.updateDomainInfo(action, domain, domainInfo);
    }

    @Override
    public void createAlias(@NotNull String name, @NotNull String target) throws CatalogException {
        // Only the delegate checks the target of the alias.
        delegate.createAlias(name, target);
    }

    @Override
    public void deleteAlias(@NotNull String aliasName) {
        delegate.deleteAlias(aliasName);
    }

    @Nullable
    @Override
    public String getAliasTarget(@NotNull String aliasName) {
        return delegate.getAliasTarget(aliasName);
    }

    @NotNull
    @Override
    public String[] getAliases(@NotNull String companyId) {
        return delegate.getAliases(companyId);
    }
}
