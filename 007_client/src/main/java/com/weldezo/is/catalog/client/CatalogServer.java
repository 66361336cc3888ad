package com.weldezo.is.catalog.client;

import com.weldezo.is.catalog.util.ObjectTypeEnum;
import com.weldezo.is.provider.catalog.CatalogException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The catalog lookups a request makes, answered by the catalog server.
 *
 * @param <C> the catalog type
 * @param <R> the record type
 * @param <D> the domain info type
 */
public interface CatalogServer<C, R, D> {

    /**
     * The catalog whose root id is the longest prefix of path at a slash, else the default catalog.
     */
    @NotNull
    C lookupCatalog(@NotNull String path, boolean irLookup) throws CatalogException;

    /**
     * The record of path, relative to the catalog of contextRootId or absolute (leading slash); a
     * substitute record when no catalog holds it.
     */
    @NotNull
    R lookupRecord(@NotNull String contextRootId, @NotNull String path, @Nullable ObjectTypeEnum expectedType,
                   boolean irLookup, boolean doIpsLookup) throws CatalogException;

    @NotNull
    D getDomainInfo(@NotNull String domain, boolean irLookup) throws CatalogException;
}
