/*
 * Wraps a ScaleModeEnum constant as a serializable value with value equality. The class-level
 * annotation registers the nested Adapter, so JAXB maps the value to and from the constant's name
 * as XML text.
 */
package com.weldezo.is.sleng;

import com.weldezo.is.util.xml.NullSafeXmlAdapter;

import java.io.Serializable;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jetbrains.annotations.NotNull;

/**
 * The catalog's scale mode setting.
 */
@XmlJavaTypeAdapter(type = String.class, value = ScaleModeSpec.Adapter.class)
public class ScaleModeSpec implements Serializable {
    @NotNull
    public final ScaleModeEnum scaleMode;

    public ScaleModeSpec(@NotNull ScaleModeEnum scaleMode) {
        this.scaleMode = scaleMode;
    }

    @Override
    public boolean equals(Object o) {
        // Equal only to another ScaleModeSpec that holds the same constant; instanceof also makes
        // a null argument compare unequal.
        return o instanceof ScaleModeSpec && ((ScaleModeSpec) o).scaleMode == scaleMode;
    }

    @Override
    public int hashCode() {
        return scaleMode.hashCode();
    }

    @Override
    public String toString() {
        return scaleMode.toString();
    }

    /**
     * The wire form: the name of the ScaleModeEnum constant.
     */
    public static class Adapter extends NullSafeXmlAdapter<String, ScaleModeSpec> {
        public Adapter() {
            super(String.class, ScaleModeSpec.class);
        }

        @Override
        @NotNull
        protected String doMarshal(@NotNull ScaleModeSpec v) {
            return v.scaleMode.name();
        }

        @Override
        @NotNull
        protected ScaleModeSpec doUnmarshal(@NotNull String v) {
            // valueOf throws IllegalArgumentException for a name that matches no constant, so an
            // unknown mode in the XML leaves this method as that exception rather than as null.
            return new ScaleModeSpec(ScaleModeEnum.valueOf(v));
        }
    }
}
