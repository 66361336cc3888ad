package com.weldezo.is.agm.util;

import java.util.ArrayList;

/**
 * The FXG documents open on this thread, outermost first, so that a document nested in itself is
 * found.
 */
public class DOMParentElementTracker {
    private static final ThreadLocal<ArrayList<String>> PARENTS = new ThreadLocal<ArrayList<String>>();

    private DOMParentElementTracker() {
    }

    public static void set(ArrayList<String> parents) {
        PARENTS.set(parents);
    }

    public static void unset() {
        PARENTS.remove();
    }

    /**
     * @return the documents of this thread; a new list when none was set
     */
    public static ArrayList<String> get() {
        ArrayList<String> parents = PARENTS.get();
        if (parents == null) {
            parents = new ArrayList<String>();
            PARENTS.set(parents);
        }
        return parents;
    }
}
