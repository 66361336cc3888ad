package com.weldezo.is.catalog._5;

/**
 * JAXB bean of the catalogAttributes type in the 5.5 catalog schema; it holds only what ObjectFactory uses.
 */
public class CatalogAttributes {
    public static class DefaultProfiles {
    }

    public static class DefaultSrcProfiles {
    }

    public static class LocaleMap {
    }

    public static class LocaleStrMap {
    }

    public static class Macros {
    }
}
