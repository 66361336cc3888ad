package com.weldezo.is.ps.provider.parsers.query;

import com.weldezo.is.provider.PSModifierEnum;
import com.weldezo.is.util.converters.NullableConverter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * URL modifier name to its key, ignoring case ("resMode" gives RESMODE; "debug" is DEBUG_INFO); null
 * for a name that is no key. Keys revert to their lower-case names.
 */
public class PSModifierKeyConverter extends NullableConverter<String, PSModifierEnum> {

    private static final PSModifierKeyConverter INSTANCE = new PSModifierKeyConverter();

    @NotNull
    public static PSModifierKeyConverter psModifierKeyConverter() {
        return INSTANCE;
    }

    private PSModifierKeyConverter() {
        super(String.class, PSModifierEnum.class);
    }

    @Override
    @Nullable
    public PSModifierEnum convert(@Nullable String src) {
        if (src == null) {
            return null;
        }
        if (src.equalsIgnoreCase("debug")) {
            return PSModifierEnum.DEBUG_INFO;
        }
        try {
            return PSModifierEnum.valueOf(src.toUpperCase());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    @Nullable
    public String revert(@Nullable PSModifierEnum src) {
        return src == null ? null : src.name().toLowerCase();
    }
}
