package com.weldezo.is.ir.provider.parsers.query;

import com.weldezo.is.provider.IRModifierEnum;
import com.weldezo.is.provider.ModifierListConverter;
import com.weldezo.is.provider.QueryParser;
import com.weldezo.is.util.converters.NullableConverter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Parses image rendering modifier lists (catalog IR macros) into their keys and values; names that
 * are no key are left out.
 */
public class IRModifierListConverter {

    private static final NullableConverter<String, IRModifierEnum> KEYS =
        new NullableConverter<String, IRModifierEnum>(String.class, IRModifierEnum.class) {
            @Override
            @Nullable
            public IRModifierEnum convert(@Nullable String src) {
                for (IRModifierEnum key : IRModifierEnum.values()) {
                    if (key != IRModifierEnum.I_MACRO && key.name().equalsIgnoreCase(src)) {
                        return key;
                    }
                }
                return null;
            }

            @Override
            @Nullable
            public String revert(@Nullable IRModifierEnum src) {
                return src == null ? null : src.name().toLowerCase();
            }
        };

    private static final ModifierListConverter<IRModifierEnum> CONVERTER =
        ModifierListConverter.Builder.modifierListConverterBuilder(IRModifierEnum.I_MACRO, KEYS,
                                                                   QueryParser.queryParser(), false).getProduct();

    @NotNull
    public static ModifierListConverter<IRModifierEnum> irModifierListConverter() {
        return CONVERTER;
    }

    private IRModifierListConverter() {
    }
}
