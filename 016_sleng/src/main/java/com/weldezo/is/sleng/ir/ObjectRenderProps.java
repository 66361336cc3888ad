/*
 * Holds the values an image server reports for one object of a rendered vignette, each wrapped in
 * an Option so an unreported value stays apart from a reported one. Callers fill a Builder, whose
 * fields all start as none, then call getProduct, which copies every field into a new instance
 * whose fields are final.
 */
package com.weldezo.is.sleng.ir;

import com.weldezo.is.util.Factory;
import com.weldezo.is.util.Location;
import com.weldezo.is.util.RectInt;
import com.weldezo.is.util.callbacks.Option;

import org.jetbrains.annotations.NotNull;

/**
 * What the image server reports about one object of a rendered vignette; each value is present
 * only when reported.
 */
public final class ObjectRenderProps {

    @NotNull
    public final Option<Integer> ident;
    @NotNull
    public final Option<Integer> zorder;
    @NotNull
    public final Option<String> attributes;
    @NotNull
    public final Option<RectInt> mask;
    @NotNull
    public final Option<Double> resolution;
    @NotNull
    public final Option<Location> decalPosition;
    @NotNull
    public final Option<Location> decalAbsPosition;
    @NotNull
    public final Option<Location> decalAngle;
    @NotNull
    public final Option<Location> decalResolution;

    /**
     * The public, mutable fields let a reader set only what the server reported, leaving every
     * other field at none. One builder can yield several products, each taking the field values
     * held at the moment getProduct is called.
     */
    public static class Builder implements Factory<ObjectRenderProps> {
        @NotNull
        public Option<Integer> ident = Option.none();
        @NotNull
        public Option<Integer> zorder = Option.none();
        @NotNull
        public Option<String> attributes = Option.none();
        @NotNull
        public Option<RectInt> mask = Option.none();
        @NotNull
        public Option<Double> resolution = Option.none();
        @NotNull
        public Option<Location> decalPosition = Option.none();
        @NotNull
        public Option<Location> decalAbsPosition = Option.none();
        @NotNull
        public Option<Location> decalAngle = Option.none();
        @NotNull
        public Option<Location> decalResolution = Option.none();

        @Override
        @NotNull
        public ObjectRenderProps getProduct() {
            return new ObjectRenderProps(this);
        }
    }

    @NotNull
    public static Builder objectRenderPropsBuilder() {
        return new Builder();
    }

    /**
     * Every field is read once here, so reassigning a builder field afterwards leaves this
     * instance unchanged.
     */
    private ObjectRenderProps(@NotNull Builder builder) {
        ident = builder.ident;
        zorder = builder.zorder;
        attributes = builder.attributes;
        mask = builder.mask;
        resolution = builder.resolution;
        decalPosition = builder.decalPosition;
        decalAbsPosition = builder.decalAbsPosition;
        decalAngle = builder.decalAngle;
        decalResolution = builder.decalResolution;
    }
}
