package com.weldezo.is.catalog.client;

import com.weldezo.is.provider.catalog.CatalogException;

import org.jetbrains.annotations.NotNull;

/**
 * The root of a request's catalogs: the default catalog, whose settings the others fall back on.
 */
public class CatalogRoot extends CatalogNode {

    public CatalogRoot(@NotNull CatalogHelper helper) throws CatalogException {
        super((CatalogNode) null, helper, helper.getDefaultCatalog(), false);
    }
}
