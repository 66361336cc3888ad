package com.weldezo.is.util;

/**
 * Immutable margins to add on each side of a rect; negative margins shrink it.
 */
public final class ExtendRect {

    private final double left;
    private final double up;
    private final double right;
    private final double down;

    public ExtendRect(double left, double up, double right, double down) {
        this.left = left;
        this.up = up;
        this.right = right;
        this.down = down;
    }

    public double getLeft() {
        return left;
    }

    public double getUp() {
        return up;
    }

    public double getRight() {
        return right;
    }

    public double getDown() {
        return down;
    }
}
