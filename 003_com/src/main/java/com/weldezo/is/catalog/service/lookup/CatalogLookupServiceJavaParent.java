package com.weldezo.is.catalog.service.lookup;

/**
 * The base of the lookup service implementations written in Java.
 */
public abstract class CatalogLookupServiceJavaParent implements CatalogLookupService {
}
