package com.weldezo.is.sleng;

/**
 * Scan layout of progressive JPEG output. Written by ordinal, which indexes the image server's table.
 */
public enum JpegProgressiveScanEnum {
    AUTO,
    PHOTOSHOP_3_SCANS,
    PHOTOSHOP_4_SCANS,
    PHOTOSHOP_5_SCANS
}
