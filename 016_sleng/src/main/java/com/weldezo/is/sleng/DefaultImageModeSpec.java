/*
 * Wraps a DefaultImageModeEnum value so XML binding can map it, through the nested adapter, to and
 * from the constant's name, e.g. LAYER to the text "LAYER" and back.
 */
package com.weldezo.is.sleng;

import com.weldezo.is.util.xml.NullSafeXmlAdapter;

import java.io.Serializable;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jetbrains.annotations.NotNull;

/**
 * The catalog's default image mode setting: how the default image stands in for a missing one.
 */
@XmlJavaTypeAdapter(type = String.class, value = DefaultImageModeSpec.Adapter.class)
public class DefaultImageModeSpec implements Serializable {
    @NotNull
    public final DefaultImageModeEnum defaultImageMode;

    public DefaultImageModeSpec(@NotNull DefaultImageModeEnum defaultImageMode) {
        this.defaultImageMode = defaultImageMode;
    }

    @Override
    public boolean equals(Object o) {
        // Compares the enum constants by identity; anything that is not a DefaultImageModeSpec,
        // null included, is unequal.
        return o instanceof DefaultImageModeSpec && ((DefaultImageModeSpec) o).defaultImageMode == defaultImageMode;
    }

    @Override
    public int hashCode() {
        return defaultImageMode.hashCode();
    }

    @Override
    public String toString() {
        return defaultImageMode.toString();
    }

    /**
     * The wire form: the name of the DefaultImageModeEnum constant.
     */
    public static class Adapter extends NullSafeXmlAdapter<String, DefaultImageModeSpec> {
        /**
         * Hands the wire and value classes to the base adapter.
         */
        public Adapter() {
            super(String.class, DefaultImageModeSpec.class);
        }

        @Override
        @NotNull
        protected String doMarshal(@NotNull DefaultImageModeSpec v) {
            // Uses name() rather than toString(), so the text always round-trips through valueOf.
            return v.defaultImageMode.name();
        }

        @Override
        @NotNull
        protected DefaultImageModeSpec doUnmarshal(@NotNull String v) {
            // A string that names no constant, a wrong case included, throws
            // IllegalArgumentException from valueOf.
            return new DefaultImageModeSpec(DefaultImageModeEnum.valueOf(v));
        }
    }
}
