/*
 * Holds an immutable pair of horizontal and vertical scale factors, read through getters and
 * printed as "x,y".
 */
package com.weldezo.is.util;

/**
 * An immutable pair of horizontal and vertical scale factors.
 */
public final class Scale {

    private final double xScale;
    private final double yScale;

    public Scale(double xScale, double yScale) {
        this.xScale = xScale;
        this.yScale = yScale;
    }

    public double getXScale() {
        return xScale;
    }

    public double getYScale() {
        return yScale;
    }

    @Override
    public String toString() {
        // For example, factors 2 and 0.5 print as "2.0,0.5".
        return xScale + "," + yScale;
    }
}
