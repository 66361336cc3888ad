/*
 * Enumerates three cache storage kinds and gives each a compact binary form. write emits the
 * member's ordinal as a four-byte int, and read uses that int as an index into VALUES, so the
 * declaration order is the stored format. The static block builds a name-to-member map keyed by
 * toString and an unmodifiable list in declaration order.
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
public enum CacheStorageEnum implements Writable {
    MEMORY,
    MEMORY_UNTIL_PURGE,
    PERSISTENT;

    public static final Map<String,CacheStorageEnum> VALUE_MAP;
    public static final List<CacheStorageEnum> VALUES;
    public static final int COUNT;

    static {
        Map<String,CacheStorageEnum> map = new HashMap<String,CacheStorageEnum>();
        List<CacheStorageEnum> list = new ArrayList<CacheStorageEnum>();
        for (CacheStorageEnum value : values()) {
            map.put(value.toString(), value);
            list.add(value);
        }
        VALUE_MAP = Collections.unmodifiableMap(map);
        VALUES = Collections.unmodifiableList(list);
        COUNT = VALUES.size();
    }

    public static CacheStorageEnum read(DataInputStream input) throws IOException {
        // An int outside 0..COUNT-1, for example 3, makes get throw IndexOutOfBoundsException.
        return VALUES.get(input.readInt());
    }

    @Override
    public void write(DataOutputStream output) throws IOException {
        output.writeInt(ordinal());
    }

}
