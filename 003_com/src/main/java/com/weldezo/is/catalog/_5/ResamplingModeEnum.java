/*
 * Binds the XML enumeration resamplingModeEnum to Java constants through JAXB, keeping the token
 * each is written as. Only the SHARP constants differ from their names; for example, SHARP_2_FAST
 * is written "SHARP2FAST".
 */
package com.weldezo.is.catalog._5;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "resamplingModeEnum")
@XmlEnum
public enum ResamplingModeEnum {

    BILINEAR,
    TRILINEAR,
    BICUBIC,
    LANCZOS,
    PREFILTERBILINEAR,
    PREFILTERTRILINEAR,
    PREFILTERBICUBIC,
    PREFILTERLANCZOS,
    @XmlEnumValue(value = "SHARP2")
    SHARP_2("SHARP2"),
    @XmlEnumValue(value = "SHARP2FAST")
    SHARP_2_FAST("SHARP2FAST"),
    @XmlEnumValue(value = "SHARP3")
    SHARP_3("SHARP3"),
    @XmlEnumValue(value = "SHARP4")
    SHARP_4("SHARP4"),
    BICUBICSHARPER,
    PREFILTERBICUBICSHARPER;
    private final String value;

    ResamplingModeEnum(String v) {
        value = v;
    }

    ResamplingModeEnum() {
        value = this.name();
    }

    public String value() {
        return value;
    }

    /**
     * Scans all constants for an exact token match. Unmatched or null input throws
     * IllegalArgumentException carrying that input.
     */
    public static ResamplingModeEnum fromValue(String v) {
        for (ResamplingModeEnum c : ResamplingModeEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
