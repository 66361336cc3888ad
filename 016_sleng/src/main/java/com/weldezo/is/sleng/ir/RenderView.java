/*
 * Describes how a vignette is rendered, with every setting optional, and can write itself to and
 * read itself from a data stream. Values are made through a Builder; getBuilder turns an existing
 * view back into a builder so that a changed copy can be produced. The private SERIALIZER, reached
 * through renderViewSerializer, fixes the binary form.
 */
package com.weldezo.is.sleng.ir;

import com.weldezo.is.util.Buildable;
import com.weldezo.is.util.Factory;
import com.weldezo.is.util.Size;
import com.weldezo.is.util.callbacks.Option;
import com.weldezo.is.util.serializers.Serializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * How a vignette is rendered: a scale or a target size, the camera and the mask to produce.
 */
public final class RenderView implements Buildable<RenderView, RenderView.Builder> {

    @NotNull
    public final Option<Double> scale;
    @NotNull
    public final Option<Size> size;
    @NotNull
    public final Option<String> camera;
    @NotNull
    public final Option<RenderMaskEnum> mask;

    public static class Builder implements Factory<RenderView> {
        @NotNull
        public Option<Double> scale = Option.none();
        @NotNull
        public Option<Size> size = Option.none();
        @NotNull
        public Option<String> camera = Option.none();
        @NotNull
        public Option<RenderMaskEnum> mask = Option.none();

        @Override
        @NotNull
        public RenderView getProduct() {
            return new RenderView(this);
        }
    }

    /**
     * Each option as a presence flag and its value; the mask as an int ordinal.
     */
    private static final Serializer<RenderView> SERIALIZER = new Serializer<RenderView>() {
        @Override
        @NotNull
        public RenderView load(@NotNull DataInput in) throws IOException {
            final Builder builder = new Builder();
            // Fields are read in the same order store writes them: a flag, then the value only
            // when the flag is true. A false flag leaves the builder's none in place.
            if (in.readBoolean()) {
                builder.scale = Option.some(in.readDouble());
            }
            if (in.readBoolean()) {
                builder.size = Option.some(Size.serializer().load(in));
            }
            if (in.readBoolean()) {
                builder.camera = Option.some(in.readUTF());
            }
            if (in.readBoolean()) {
                // The mask is stored as its ordinal, so reordering RenderMaskEnum changes what
                // stored data means. An ordinal outside values() throws
                // ArrayIndexOutOfBoundsException.
                builder.mask = Option.some(RenderMaskEnum.values()[in.readInt()]);
            }
            return builder.getProduct();
        }

        @Override
        public void store(@NotNull RenderView value, @NotNull DataOutput out) throws IOException {
            out.writeBoolean(value.scale.isDefined());
            // Iterating the option writes its value only when one is present, which matches the
            // flag just written and is what load relies on.
            for (double scale : value.scale) {
                out.writeDouble(scale);
            }
            out.writeBoolean(value.size.isDefined());
            for (Size size : value.size) {
                Size.serializer().store(size, out);
            }
            out.writeBoolean(value.camera.isDefined());
            for (String camera : value.camera) {
                // writeUTF throws UTFDataFormatException when the camera name encodes to more than
                // 65535 bytes.
                out.writeUTF(camera);
            }
            out.writeBoolean(value.mask.isDefined());
            for (RenderMaskEnum mask : value.mask) {
                out.writeInt(mask.ordinal());
            }
        }

        @Override
        public int dataLength() throws UnsupportedOperationException {
            // A caller that needs a fixed record size cannot use this serializer, because each
            // option may or may not add its value.
            throw new UnsupportedOperationException("the length of a serialized render view varies");
        }
    };

    @NotNull
    public static Serializer<RenderView> renderViewSerializer() {
        return SERIALIZER;
    }

    @Override
    @NotNull
    public Builder getBuilder() {
        // Hands over the same Option instances. The builder can then replace any of them and build
        // a changed view without touching this one.
        final Builder result = new Builder();
        result.scale = scale;
        result.size = size;
        result.camera = camera;
        result.mask = mask;
        return result;
    }

    @Override
    public String toString() {
        return "scale=" + scale + ",size=" + size + ",camera=" + camera + ",mask=" + mask;
    }

    private RenderView(@NotNull Builder builder) {
        scale = builder.scale;
        size = builder.size;
        camera = builder.camera;
        mask = builder.mask;
    }
}
