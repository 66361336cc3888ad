package com.weldezo.is.ps.provider.util;

import com.weldezo.is.ps.provider.ModifierSet;
import com.weldezo.is.ps.provider.defs.ModifierEnum;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds which of several rival modifiers of a set was set last (has the highest score).
 */
public class MaxFinder {
    @NotNull
    private final ModifierSet modifiers;
    @Nullable
    private ModifierEnum<?> max;
    private int maxScore;

    public MaxFinder(@NotNull ModifierSet modifiers) {
        this.modifiers = modifiers;
    }

    public void update(@NotNull ModifierEnum<?> modifier) {
        final int score = modifiers.getScore(modifier);
        if (score > maxScore) {
            max = modifier;
            maxScore = score;
        }
    }

    /**
     * Null when none of the modifiers is set.
     */
    @Nullable
    public ModifierEnum<?> getMax() {
        return max;
    }
}
