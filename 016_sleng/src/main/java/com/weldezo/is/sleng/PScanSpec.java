/*
 * Wraps one JpegProgressiveScanEnum constant, which serves for equality, hash and text.
 */
package com.weldezo.is.sleng;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * The pscan= value: the scan layout of progressive JPEG output.
 */
public class PScanSpec implements Serializable {
    @NotNull
    public final JpegProgressiveScanEnum progressiveScanType;

    public PScanSpec(@NotNull JpegProgressiveScanEnum progressiveScanType) {
        this.progressiveScanType = progressiveScanType;
    }

    @Override
    public boolean equals(Object o) {
        // Comparing with == is enough because each enum constant is a single instance.
        return o instanceof PScanSpec && ((PScanSpec) o).progressiveScanType == progressiveScanType;
    }

    @Override
    public int hashCode() {
        return progressiveScanType.hashCode();
    }

    @Override
    public String toString() {
        return progressiveScanType.toString();
    }
}
