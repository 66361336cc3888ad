/*
 * Holds a parsed op_noise= value as three immutable fields and writes it back in the same
 * comma-separated form.
 */
package com.weldezo.is.ps.provider.defs;

import com.weldezo.is.sleng.NoiseDistributionEnum;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * The op_noise= value: the amount of noise, its distribution and whether it is gray (the same in
 * every channel).
 */
public final class NoiseSpec implements Serializable {
    private final int amount;
    @NotNull
    private final NoiseDistributionEnum distribution;
    private final boolean grayscale;

    public NoiseSpec(int amount, @NotNull NoiseDistributionEnum distribution, boolean grayscale) {
        this.amount = amount;
        this.distribution = distribution;
        this.grayscale = grayscale;
    }

    public int getAmount() {
        return amount;
    }

    @NotNull
    public NoiseDistributionEnum getDistribution() {
        return distribution;
    }

    public boolean isGrayscale() {
        return grayscale;
    }

    @Override
    public String toString() {
        // Writes the amount, the distribution's name in lower case and grayscale as 1 or 0; amount
        // 20, not gray, gives "20,<lower-case name>,0".
        return amount + "," + distribution.name().toLowerCase() + "," + (grayscale ? 1 : 0);
    }
}
