/*
 * Lists nine fit modes, each serialized as its ordinal int and restored by indexing VALUES, so the
 * member order is the storage format. VALUE_MAP resolves each member's toString name plus two
 * alias keys. The aliases point at existing members, so they add no entries to VALUES and do not
 * change COUNT.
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
public enum FitModeEnum implements Writable {
    FIT,
    CROP,
    STRETCH,
    HFIT,
    VFIT,
    HSTRETCH,
    VSTRETCH,
    CONSTRAIN,
    WRAP;

    public static final Map<String,FitModeEnum> VALUE_MAP;
    public static final List<FitModeEnum> VALUES;
    public static final int COUNT;

    static {
        Map<String,FitModeEnum> map = new HashMap<String,FitModeEnum>();
        List<FitModeEnum> list = new ArrayList<FitModeEnum>();
        for (FitModeEnum value : values()) {
            map.put(value.toString(), value);
            list.add(value);
        }
        addAliases(map);
        VALUE_MAP = Collections.unmodifiableMap(map);
        VALUES = Collections.unmodifiableList(list);
        COUNT = VALUES.size();
    }

    private static void addAliases(Map<String, FitModeEnum> map) {
        // hcrop is treated as vfit and vcrop as hfit.
        map.put("VCROP", HFIT);
        // The alias keys are upper case; HashMap lookups are case-sensitive, so a lookup must
        // match that case exactly, just as with the member names.
        map.put("HCROP", VFIT);
    }

    /**
     * Reads a four-byte int; any value outside 0..8 throws IndexOutOfBoundsException.
     */
    public static FitModeEnum read(DataInputStream input) throws IOException {
        return VALUES.get(input.readInt());
    }

    @Override
    public void write(DataOutputStream output) throws IOException {
        output.writeInt(ordinal());
    }

}
