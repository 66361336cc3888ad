/*
 * Names two component selections, all and alpha, and serializes each one as its ordinal written as
 * an int, which read turns back into a member by indexing VALUES. Reordering the members would
 * change the meaning of stored data. VALUE_MAP maps each member's toString name to the member, and
 * addAliases is the place to add extra names before the map is frozen.
 */
package com.weldezo.is.sleng;

import com.weldezo.is.util.Writable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * NOTE: Do not change the order of the enumeration members.  The {@link #ordinal} is meaningful.
 */
public enum CompEnum implements Writable {

    ALL,
    ALPHA;

    public static final Map<String,CompEnum> VALUE_MAP;
    public static final List<CompEnum> VALUES;
    public static final int COUNT;

    static {
        Map<String,CompEnum> map = new HashMap<String,CompEnum>();
        List<CompEnum> list = new ArrayList<CompEnum>();
        for (CompEnum value : values()) {
            map.put(value.toString(), value);
            list.add(value);
        }
        // Runs before the map is wrapped as unmodifiable, which is the last point at which entries
        // can be added.
        addAliases(map);
        VALUE_MAP = Collections.unmodifiableMap(map);
        VALUES = Collections.unmodifiableList(list);
        COUNT = VALUES.size();
    }

    /**
     * Adds nothing, so VALUE_MAP holds only the two member names.
     */
    private static void addAliases(Map<String, CompEnum> map) {

    }

    public static CompEnum read(DataInputStream input) throws IOException {
        // A stored int other than 0 or 1 makes get throw IndexOutOfBoundsException.
        return VALUES.get(input.readInt());
    }

    @Override
    public void write(DataOutputStream output) throws IOException {
        output.writeInt(ordinal());
    }

}
