/*
 * Resolves catalog and record paths against the domain's mapping, fetches them from the catalog
 * service, and rejects results whose root id the domain does not allow. The constructor fetches
 * the DomainInfo once, and every later lookup reuses it together with the two lookup flags. The
 * helper is tied to the thread that built it; each instance method asserts this when assertions
 * are enabled. lookupRecord picks the catalog that wraps a found record: the root catalog, the
 * context catalog, or a new CatalogNode built from a further catalog lookup.
 */
package com.weldezo.is.catalog.client;

import com.weldezo.is.catalog.util.ObjectTypeEnum;
import com.weldezo.is.provider.catalog.Catalog;
import com.weldezo.is.provider.catalog.CatalogException;
import com.weldezo.is.provider.catalog.ObjectRecord;
import com.weldezo.is.sleng.ColorProfileSet;
import com.weldezo.is.sleng.ColorSpaceEnum;

import java.util.Iterator;

import org.apache.commons.beanutils.ConversionException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CatalogHelper {
    private final boolean irLookup;
    private final boolean doIpsLookup;
    private final DomainInfo domainInfo;
    private final String domain;
    /**
     * Captured at construction; the asserts compare against it only when the JVM runs with
     * assertions enabled, otherwise there is no thread check.
     */
    private final Thread owner = Thread.currentThread();
    @NotNull
    private final CatalogServer<CatalogAttributes, CatalogRecord, DomainInfo> service;

    public CatalogHelper(
        @NotNull CatalogServer<CatalogAttributes, CatalogRecord, DomainInfo> service,
        boolean irLookup,
        boolean doIpsLookup,
        String domain)
        throws CatalogException {
        this.irLookup = irLookup;
        this.doIpsLookup = doIpsLookup;
        this.service = service;
        this.domain = domain;
        // The domain info is fetched once here, so its mapping and allowed ids stay fixed for the
        // helper's lifetime; a failure throws CatalogException and no helper is created.
        domainInfo = service.getDomainInfo(domain, irLookup);
    }

    @NotNull
    public CatalogAttributes getDefaultCatalog() throws CatalogException {
        assert Thread.currentThread() == owner : Thread.currentThread() + " != " + owner;
        // The empty path goes straight to the service, with no mapping applied and no root id
        // check.
        return service.lookupCatalog("", irLookup);
    }

    @NotNull
    public CatalogAttributes lookupCatalog(@NotNull String path) throws CatalogException {
        assert Thread.currentThread() == owner : Thread.currentThread() + " != " + owner;
        String resolvedPath = resolveCatalogPath(path);
        CatalogAttributes result = service.lookupCatalog(resolvedPath, irLookup);
        // The check runs after the service lookup, so a disallowed root id throws even though the
        // catalog was found.
        validateRootId(result.getRootId());
        return result;
    }

    @NotNull
    public ObjectRecord lookupRecord(
        @NotNull final Catalog rootCatalog,
        @NotNull final Catalog contextCatalog,
        @NotNull final String path,
        @Nullable final ObjectTypeEnum expectedType)
        throws CatalogException {
        assert Thread.currentThread() == owner : Thread.currentThread() + " != " + owner;
        String resolvedPath = resolveRecordPath(path);
        CatalogRecord record;
        try {
            // ConversionException is unchecked, so it is wrapped here so that callers only ever
            // see CatalogException.
            record = service.lookupRecord(contextCatalog.getRootId(), resolvedPath, expectedType, irLookup, doIpsLookup);
        } catch (ConversionException e) {
            throw new CatalogException("conversion error occurred during lookup for " + resolvedPath, e);
        }
        String rootId = record.getRootId();
        validateRootId(rootId);
        // An empty root id passes validation and means the record belongs to the root catalog.
        if (rootId.isEmpty()) {
            return new ObjectRecordImpl(rootCatalog, record);
        } else if (rootId.equals(contextCatalog.getRootId())) {
            return new ObjectRecordImpl(contextCatalog, record);
        } else {
            // Any other root id goes through lookupCatalog, which applies the same path resolution
            // and root-id check as a direct catalog lookup.
            CatalogAttributes catalogAttributes = lookupCatalog(rootId);
            CatalogNode catalog = new CatalogNode(
                rootCatalog,
                this,
                catalogAttributes,
                domainInfo.getMapping().isDefined()
            );
            return new ObjectRecordImpl(catalog, record);
        }
    }

    @NotNull
    public static ColorProfileSet getDefaultProfiles(@NotNull Catalog catalog) throws CatalogException {
        ColorProfileSet.Builder builder = new ColorProfileSet.Builder();
        // One profile is set for every ColorSpaceEnum value, taken from the catalog as it returns
        // it.
        for (ColorSpaceEnum pixelType: ColorSpaceEnum.values()) {
            builder.set(pixelType, catalog.getDefaultProfile(pixelType));
        }
        return builder.getProduct();
    }

    @NotNull
    public static ColorProfileSet getDefaultSourceProfiles(@NotNull Catalog catalog) throws CatalogException {
        ColorProfileSet.Builder builder = new ColorProfileSet.Builder();
        for (ColorSpaceEnum pixelType: ColorSpaceEnum.values()) {
            builder.set(pixelType, catalog.getDefaultSourceProfile(pixelType));
        }
        return builder.getProduct();
    }

    /**
     * An empty id always passes; any other id must be allowed by the domain info, else a
     * CatalogException naming the id and domain is thrown with no cause.
     */
    private void validateRootId(String rootId) throws CatalogException {
        if (rootId.isEmpty()) {
            return;
        }
        if (!domainInfo.isCompanyAllowed(rootId)) {
            throw new CatalogException("Catalog '" + rootId + "' is not allowed for domain '" + domain + "'", null);
        }
    }

    /**
     * Absolute paths are returned unchanged. A relative path gets only the first mapping entry as
     * a prefix, with no leading slash, e.g. mapping "m1" and "shoes" give "m1/shoes".
     */
    private String resolveCatalogPath(String path) {
        if (path.startsWith("/")) {
            return path;
        }
        Iterator iterator = domainInfo.getMapping().iterator();
        if (iterator.hasNext()) {
            String mapping = (String) iterator.next();
            return mapping + "/" + path;
        }
        return path;
    }

    /**
     * When a mapping exists the result is always absolute: one leading slash is dropped and the
     * first mapping entry is prefixed, so "/a/b" and "a/b" with mapping "m1" both give "/m1/a/b".
     * Without a mapping the path is returned unchanged.
     */
    private String resolveRecordPath(String path) {
        Iterator iterator = domainInfo.getMapping().iterator();
        if (iterator.hasNext()) {
            String mapping = (String) iterator.next();
            String p = path.startsWith("/") ? path.substring(1) : path;
            return "/" + mapping + "/" + p;
        }
        return path;
    }
}
