package com.weldezo.is.catalog._5;

/**
 * JAXB bean of the hotSpot type in the 5.5 catalog schema; it holds only what ObjectFactory uses.
 */
public class HotSpot {
    public static class Path {
    }

    public static class Props {
    }
}
