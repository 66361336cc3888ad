/*
 * Binds the XML enumeration materialAlignEnum to Java constants through JAXB. Each constant keeps
 * the token it is written as, which is its own name except for the CUSTOM constants, whose tokens
 * drop the underscore.
 */
package com.weldezo.is.catalog._5;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "materialAlignEnum")
@XmlEnum
public enum MaterialAlignEnum {

    CENTER,
    CONTINUOUS,
    RANDOM,
    @XmlEnumValue(value = "CUSTOM1")
    CUSTOM_1("CUSTOM1"),
    @XmlEnumValue(value = "CUSTOM2")
    CUSTOM_2("CUSTOM2"),
    @XmlEnumValue(value = "CUSTOM3")
    CUSTOM_3("CUSTOM3"),
    @XmlEnumValue(value = "CUSTOM4")
    CUSTOM_4("CUSTOM4");
    private final String value;

    MaterialAlignEnum(String v) {
        value = v;
    }

    MaterialAlignEnum() {
        value = this.name();
    }

    public String value() {
        return value;
    }

    /**
     * Exact, case-sensitive lookup by token: "CUSTOM1" yields CUSTOM_1, while "CUSTOM_1" or null
     * throws IllegalArgumentException.
     */
    public static MaterialAlignEnum fromValue(String v) {
        for (MaterialAlignEnum c : MaterialAlignEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
