/*
 * Binds the XML enumeration materialRepeatEnum to Java constants through JAXB. Each constant
 * stores the XML token it is written as, which is its own name except for RANDOM_4, RANDOM_8 and
 * QUILT_0 to QUILT_5, whose tokens drop the underscore.
 */
package com.weldezo.is.catalog._5;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "materialRepeatEnum")
@XmlEnum
public enum MaterialRepeatEnum {

    STRAIGHT,
    @XmlEnumValue(value = "RANDOM4")
    RANDOM_4("RANDOM4"),
    @XmlEnumValue(value = "RANDOM8")
    RANDOM_8("RANDOM8"),
    DIAMOND,
    QUARTERDROP,
    THIRDDROP,
    HALFDROP,
    FIFTHDROP,
    REVERSEHANG,
    RANDOM,
    RANDOMDROP,
    RANDOMACROSS,
    HALFACROSS,
    MIRROR,
    @XmlEnumValue(value = "QUILT0")
    QUILT_0("QUILT0"),
    @XmlEnumValue(value = "QUILT1")
    QUILT_1("QUILT1"),
    @XmlEnumValue(value = "QUILT2")
    QUILT_2("QUILT2"),
    @XmlEnumValue(value = "QUILT3")
    QUILT_3("QUILT3"),
    @XmlEnumValue(value = "QUILT4")
    QUILT_4("QUILT4"),
    @XmlEnumValue(value = "QUILT5")
    QUILT_5("QUILT5");
    private final String value;

    MaterialRepeatEnum(String v) {
        value = v;
    }

    /**
     * Constants without an explicit token use their own name, so value() and name() agree for
     * them.
     */
    MaterialRepeatEnum() {
        value = this.name();
    }

    public String value() {
        return value;
    }

    /**
     * Exact, case-sensitive lookup by token: "QUILT3" yields QUILT_3, while "QUILT_3" or null
     * throws IllegalArgumentException.
     */
    public static MaterialRepeatEnum fromValue(String v) {
        for (MaterialRepeatEnum c : MaterialRepeatEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
