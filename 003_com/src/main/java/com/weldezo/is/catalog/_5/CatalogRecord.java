package com.weldezo.is.catalog._5;

/**
 * JAXB bean of the catalogRecord type in the 5.5 catalog schema; it holds only what ObjectFactory uses.
 */
public class CatalogRecord {
    public static class ParsedHotSpots {
    }

    public static class ZoomTargets {
    }
}
