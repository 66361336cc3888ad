package com.weldezo.is.catalog.util;

/**
 * The kinds of catalog records. CatalogUtil.createCatalogRecordPrefix gives each its record-key
 * prefix.
 */
public enum ObjectTypeEnum {
    IS,
    SVG,
    STATIC,
    FLA,
    FXG,
    DUMMY,
    IR_VNT,
    IR_MAT
}
