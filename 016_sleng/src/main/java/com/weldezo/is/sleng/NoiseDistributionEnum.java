/*
 * Names the noise distributions, mapping constant names through VALUE_MAP and ordinals through
 * VALUES. Values are stored as the ordinal int and read back by indexing VALUES, so inserting or
 * reordering constants changes the meaning of stored data.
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

public enum NoiseDistributionEnum implements Writable {
    UNIFORM,
    GAUSSIAN;

    public static final Map<String, NoiseDistributionEnum> VALUE_MAP;
    public static final List<NoiseDistributionEnum> VALUES;
    public static final int COUNT;

    static {
        Map<String, NoiseDistributionEnum> valueMap = new HashMap<>();
        List<NoiseDistributionEnum> valueList = new ArrayList<>();
        for (NoiseDistributionEnum value : values()) {
            valueMap.put(value.toString(), value);
            valueList.add(value);
        }
        addAliases(valueMap);
        VALUE_MAP = Collections.unmodifiableMap(valueMap);
        VALUES = Collections.unmodifiableList(valueList);
        COUNT = VALUES.size();
    }

    /**
     * Hook run before VALUE_MAP is made unmodifiable, so extra names can only be registered here;
     * as shown it adds none.
     */
    private static void addAliases(Map<String, NoiseDistributionEnum> map) {
    }

    public static NoiseDistributionEnum read(final DataInputStream in) throws IOException {
        // An int outside 0 to COUNT-1 makes List.get throw IndexOutOfBoundsException.
        return VALUES.get(in.readInt());
    }

    @Override
    public void write(final DataOutputStream out) throws IOException {
        out.writeInt(ordinal());
    }
}
