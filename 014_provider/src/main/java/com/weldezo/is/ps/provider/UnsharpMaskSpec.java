package com.weldezo.is.ps.provider;

import java.io.Serializable;

/**
 * The op_usm= value: amount, radius in pixels, threshold (0 to 255) and whether only the lightness
 * is sharpened.
 */
public class UnsharpMaskSpec implements Serializable {
    public final double amount;
    public final double radius;
    public final double threshold;
    public final boolean lightnessOnly;

    public UnsharpMaskSpec(double amount, double radius, double threshold, boolean lightnessOnly) {
        this.amount = amount;
        this.radius = radius;
        this.threshold = threshold;
        this.lightnessOnly = lightnessOnly;
    }

    @Override
    public String toString() {
        return amount + "," + radius + "," + threshold + "," + (lightnessOnly ? 1 : 0);
    }
}
