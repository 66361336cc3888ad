/*
 * Builds the root catalog for a domain by wrapping a subclass-supplied catalog service in a new
 * CatalogHelper and handing that helper to a CatalogRoot.
 */
package com.weldezo.is.catalog.client;

import com.weldezo.is.provider.catalog.Catalog;
import com.weldezo.is.provider.catalog.CatalogException;

import org.jetbrains.annotations.NotNull;

public abstract class ImageDirectoryImpl implements ImageDirectory {

    /**
     * Called once for each getRootCatalog call.
     */
    @NotNull
    protected abstract CatalogServer<CatalogAttributes, CatalogRecord, DomainInfo> getService();

    @Override
    public Catalog getRootCatalog(final boolean doIpsLookup, final boolean irLookup, String domain) throws CatalogException {
        CatalogServer<CatalogAttributes, CatalogRecord, DomainInfo> service = getService();
        // The constructor takes irLookup before doIpsLookup, the reverse of this method's order.
        // It also fetches the domain info, so CatalogException can come from here, and it ties the
        // helper to the calling thread.
        CatalogHelper catalogHelper = new CatalogHelper(
            service,
            irLookup,
            doIpsLookup,
            domain
        );
        return new CatalogRoot(catalogHelper);
    }
}
