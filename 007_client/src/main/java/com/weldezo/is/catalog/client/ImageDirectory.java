package com.weldezo.is.catalog.client;

import com.weldezo.is.provider.catalog.Catalog;
import com.weldezo.is.provider.catalog.CatalogException;

/**
 * Gives the root catalog a request of a domain looks its records up in.
 */
public interface ImageDirectory {

    Catalog getRootCatalog(boolean doIpsLookup, boolean irLookup, String domain) throws CatalogException;
}
