package com.weldezo.is.util.text.access;

import com.weldezo.is.util.text.ParamAccess;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Parameters given by position in a comma-separated list, such as "tif,rgb,lzw". A name takes the
 * next free position the first time it is asked for, so names must be asked in list order. An
 * empty item counts as missing.
 */
public class ListParamAccess extends ParamAccess {

    @NotNull
    private final String[] items;
    @NotNull
    private final Map<String, Integer> positions = new HashMap<String, Integer>();

    public ListParamAccess(@NotNull String list) {
        items = list.split(",", -1);
    }

    @Override
    @Nullable
    protected String getValue(@NotNull String name) {
        Integer position = positions.get(name);
        if (position == null) {
            position = positions.size();
            positions.put(name, position);
        }
        if (position >= items.length) {
            return null;
        }
        final String item = items[position].trim();
        return item.isEmpty() ? null : item;
    }
}
