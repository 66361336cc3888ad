/*
 * Lists the image encodings, with lookup by constant name through VALUE_MAP and by position
 * through VALUES. The binary form is the ordinal as a four-byte int, so adding constants anywhere
 * but the end, or reordering them, changes what stored values decode to.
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

public enum ImageEncodingEnum implements Writable {
    JPEG,
    LZW,
    ZIP,
    NONE,
    RLE,
    WEBP_LOSSY,
    WEBP_LOSSLESS;

    public static final Map<String, ImageEncodingEnum> VALUE_MAP;
    public static final List<ImageEncodingEnum> VALUES;
    public static final int COUNT;

    static {
        Map<String, ImageEncodingEnum> valueMap = new HashMap<>();
        List<ImageEncodingEnum> valueList = new ArrayList<>();
        for (ImageEncodingEnum value : values()) {
            valueMap.put(value.toString(), value);
            valueList.add(value);
        }
        VALUE_MAP = Collections.unmodifiableMap(valueMap);
        VALUES = Collections.unmodifiableList(valueList);
        COUNT = VALUES.size();
    }

    public static ImageEncodingEnum read(final DataInputStream in) throws IOException {
        // An int outside 0 to COUNT-1 makes List.get throw IndexOutOfBoundsException.
        return VALUES.get(in.readInt());
    }

    @Override
    public void write(final DataOutputStream out) throws IOException {
        out.writeInt(ordinal());
    }
}
