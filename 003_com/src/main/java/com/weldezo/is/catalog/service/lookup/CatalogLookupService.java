/*
 * Declares three lookups: a catalog by path, a record relative to a context root id with an
 * optional expected type, and a domain's info.
 */
package com.weldezo.is.catalog.service.lookup;

import com.weldezo.is.catalog.CatalogAttributes;
import com.weldezo.is.catalog.CatalogRecord;
import com.weldezo.is.catalog.DomainInfo;
import com.weldezo.is.catalog.util.ObjectTypeEnum;
import com.weldezo.is.provider.catalog.CatalogException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The catalog lookups of the catalog server, exported over HTTP (WSDL: catalog-lookup.wsdl beside
 * this interface).
 */
public interface CatalogLookupService {

  /**
   * Unlike the other two lookups, this one declares no checked exception and must return a
   * non-null catalog.
   */
  @NotNull
  CatalogAttributes lookupCatalog(@NotNull String path, boolean useIrCatalog);

  @NotNull
  CatalogRecord lookupRecord(@NotNull String contextRootId, @NotNull String path,
                             @Nullable ObjectTypeEnum expectedType, boolean irLookup,
                             boolean doIpsLookup) throws CatalogException;

  @NotNull
  DomainInfo getDomainInfo(@NotNull String domain) throws CatalogException;
}
