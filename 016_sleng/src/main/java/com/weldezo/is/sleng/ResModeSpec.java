/*
 * Wraps one ResamplingModeEnum constant. Its XML form is the constant's name, which the Adapter
 * produces with name() and turns back with valueOf.
 */
package com.weldezo.is.sleng;

import com.weldezo.is.util.xml.NullSafeXmlAdapter;

import java.io.Serializable;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jetbrains.annotations.NotNull;

/**
 * The resMode= value: the resampling mode of the view.
 */
@XmlJavaTypeAdapter(type = String.class, value = ResModeSpec.Adapter.class)
public class ResModeSpec implements Serializable {
    @NotNull
    public final ResamplingModeEnum resamplingMode;

    public ResModeSpec(@NotNull ResamplingModeEnum resamplingMode) {
        this.resamplingMode = resamplingMode;
    }

    @Override
    public boolean equals(Object o) {
        // Comparing with == is enough because each enum constant is a single instance.
        return o instanceof ResModeSpec && ((ResModeSpec) o).resamplingMode == resamplingMode;
    }

    @Override
    public int hashCode() {
        return resamplingMode.hashCode();
    }

    @Override
    public String toString() {
        return resamplingMode.toString();
    }

    /**
     * The wire form: the name of the ResamplingModeEnum constant.
     */
    public static class Adapter extends NullSafeXmlAdapter<String, ResModeSpec> {
        public Adapter() {
            super(String.class, ResModeSpec.class);
        }

        @Override
        @NotNull
        protected String doMarshal(@NotNull ResModeSpec v) {
            // name() yields exactly the string that valueOf in doUnmarshal accepts.
            return v.resamplingMode.name();
        }

        @Override
        @NotNull
        protected ResModeSpec doUnmarshal(@NotNull String v) {
            // valueOf is case-sensitive and throws IllegalArgumentException for a name that
            // matches no constant.
            return new ResModeSpec(ResamplingModeEnum.valueOf(v));
        }
    }
}
