/*
 * Builds the modifier list converter once, when the class loads, and every call to
 * psModifierListConverter returns that same converter. psModifierList gives a new, separate list
 * bound to it. Building runs in three steps on one builder. First, each key gets an identity
 * converter that keeps its text. Next, FMT, RESMODE and PSCAN get typed converters. Last,
 * PSModifierValueConverters adds its converters. Keys named again after the identity pass are
 * registered more than once, and the later registration comes after the text one.
 */
package com.weldezo.is.ps.provider.parsers.query;

import com.weldezo.is.provider.FmtSpecConverter;
import com.weldezo.is.provider.ModifierList;
import com.weldezo.is.provider.ModifierListConverter;
import com.weldezo.is.provider.PScanSpecConverter;
import com.weldezo.is.provider.PSModifierEnum;
import com.weldezo.is.provider.QueryParser;
import com.weldezo.is.provider.ResModeSpecConverter;
import com.weldezo.is.ps.provider.parsers.PSModifierValueConverters;
import com.weldezo.is.util.converters.IdentityConverter;

import org.jetbrains.annotations.NotNull;

/**
 * Parses image serving modifier lists (queries, record modifiers, catalog macros) into their keys
 * and values; unknown names are left out. The keys without a typed value (names, ids, paths) keep
 * their text.
 */
public class PSModifierListConverter {

    /**
     * Built in the static initializer, so the key converter, query parser and value converters it
     * uses must be ready at class load.
     */
    private static final ModifierListConverter<PSModifierEnum> CONVERTER = createConverter();

    @NotNull
    public static ModifierListConverter<PSModifierEnum> psModifierListConverter() {
        return CONVERTER;
    }

    /**
     * A new empty list.
     */
    @NotNull
    public static ModifierList<PSModifierEnum> psModifierList() {
        // Each call returns a fresh list; only the converter behind it is shared.
        return new ModifierList<PSModifierEnum>(CONVERTER);
    }

    private PSModifierListConverter() {
    }

    @NotNull
    private static ModifierListConverter<PSModifierEnum> createConverter() {
        ModifierListConverter.Builder<PSModifierEnum> builder = ModifierListConverter.Builder.modifierListConverterBuilder(
            PSModifierEnum.I_MACRO, PSModifierKeyConverter.psModifierKeyConverter(), QueryParser.queryParser(), false);
        // Giving every key a text value first means a key with no typed converter below still
        // keeps its text.
        for (PSModifierEnum key : PSModifierEnum.values()) {
            builder.addModifier(key, IdentityConverter.identityConverter(String.class));
        }
        builder.addModifier(PSModifierEnum.FMT, FmtSpecConverter.fmtSpecConverter());
        builder.addModifier(PSModifierEnum.RESMODE, ResModeSpecConverter.resModeSpecConverter());
        builder.addModifier(PSModifierEnum.PSCAN, PScanSpecConverter.pScanSpecConverter());
        // These registrations come after the identity pass and the three typed ones.
        PSModifierValueConverters.addModifierConverters(builder);
        return builder.getProduct();
    }
}
