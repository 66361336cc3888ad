package com.weldezo.is.util;

/**
 * Holder of the mutable dimension type, named like java.awt.geom's.
 */
public final class Dimension2D {

    /**
     * A width and height that the caller may change in place.
     */
    public static class Double {

        public double width;
        public double height;

        public Double(double width, double height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public String toString() {
            return width + "," + height;
        }
    }

    private Dimension2D() {
    }
}
