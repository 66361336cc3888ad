/*
 * Builds one shared ModifierListConverter for image rendering lists when the class loads. KEYS
 * matches names to keys case-insensitively and does not match I_MACRO, which the builder receives
 * separately. createConverter first registers an identity converter for every key. It then
 * registers nine keys again, with the converter of the matching image serving modifier taken from
 * PSModifierListConverter.
 */
package com.weldezo.is.ir.provider.parsers.query;

import com.weldezo.is.provider.IRModifierEnum;
import com.weldezo.is.provider.ModifierList;
import com.weldezo.is.provider.ModifierListConverter;
import com.weldezo.is.provider.PSModifierEnum;
import com.weldezo.is.provider.QueryParser;
import com.weldezo.is.ps.provider.parsers.query.PSModifierListConverter;
import com.weldezo.is.util.converters.IdentityConverter;
import com.weldezo.is.util.converters.NullableConverter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Parses image rendering modifier lists (queries, IR record modifiers, catalog IR macros) into their
 * keys and values; names that are no key are left out. The commands image serving also has take
 * its values (req=, debug=, cache=, fmt=, qlt=, bgc=, wid=, hei=, scl=); id=, obj= and src= keep
 * their text.
 */
public class IRModifierListConverter {

    /**
     * Scans all keys in order. For example, "wid" and "WID" both give WID, while an unknown name
     * and "i_macro" give null. revert gives the lower-case name.
     */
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

    /**
     * Declared after KEYS on purpose: static fields start in text order, so moving this line above
     * KEYS would hand createConverter a null KEYS.
     */
    private static final ModifierListConverter<IRModifierEnum> CONVERTER = createConverter();

    @NotNull
    public static ModifierListConverter<IRModifierEnum> irModifierListConverter() {
        return CONVERTER;
    }

    /**
     * A new empty list.
     */
    @NotNull
    public static ModifierList<IRModifierEnum> irModifierList() {
        // Every list made here shares the one CONVERTER.
        return new ModifierList<IRModifierEnum>(CONVERTER);
    }

    private IRModifierListConverter() {
    }

    @NotNull
    private static ModifierListConverter<IRModifierEnum> createConverter() {
        ModifierListConverter.Builder<IRModifierEnum> builder = ModifierListConverter.Builder.modifierListConverterBuilder(
            IRModifierEnum.I_MACRO, KEYS, QueryParser.queryParser(), false);
        ModifierListConverter<PSModifierEnum> ps = PSModifierListConverter.psModifierListConverter();
        // Every key, I_MACRO included, first gets a converter that keeps its text unchanged.
        for (IRModifierEnum key : IRModifierEnum.values()) {
            builder.addModifier(key, IdentityConverter.identityConverter(String.class));
        }
        // These registrations come after the loop, so that the nine keys carry image serving
        // converters in place of plain text.
        builder.addModifier(IRModifierEnum.REQ, ps.getModifierConverter(PSModifierEnum.REQ));
        // The names differ here: DEBUG takes the converter of PSModifierEnum.DEBUG_INFO.
        builder.addModifier(IRModifierEnum.DEBUG, ps.getModifierConverter(PSModifierEnum.DEBUG_INFO));
        builder.addModifier(IRModifierEnum.CACHE, ps.getModifierConverter(PSModifierEnum.CACHE));
        builder.addModifier(IRModifierEnum.FMT, ps.getModifierConverter(PSModifierEnum.FMT));
        builder.addModifier(IRModifierEnum.QLT, ps.getModifierConverter(PSModifierEnum.QLT));
        builder.addModifier(IRModifierEnum.BGC, ps.getModifierConverter(PSModifierEnum.BGC));
        builder.addModifier(IRModifierEnum.WID, ps.getModifierConverter(PSModifierEnum.WID));
        builder.addModifier(IRModifierEnum.HEI, ps.getModifierConverter(PSModifierEnum.HEI));
        builder.addModifier(IRModifierEnum.SCL, ps.getModifierConverter(PSModifierEnum.SCL));
        return builder.getProduct();
    }
}
