/*
 * Holds an immutable snapshot of a server view: its id, its state id, its pixel size and its
 * colour profile. Builder assembles the first snapshot, and withState derives the next one after
 * an op while keeping the view and the profile.
 */
package com.weldezo.is.sleng.ipp.operations;

import com.weldezo.is.sleng.ColorProfileInfo;
import com.weldezo.is.util.Factory;
import com.weldezo.is.util.SizeInt;

import org.jetbrains.annotations.NotNull;

/**
 * A view of the image server in one state: each image op on the view gives it a new state id and
 * possibly a new size.
 */
public final class ImageState {

    public final int viewId;
    public final int stateId;
    public final int width;
    public final int height;
    @NotNull
    public final ColorProfileInfo profile;

    /**
     * Builder is a Factory, so it can be passed wherever a product is built. The size must be set
     * before getProduct, or the constructor throws NullPointerException on the null size.
     */
    public static class Builder implements Factory<ImageState> {
        private int viewId;
        private int stateId;
        private SizeInt size;
        private ColorProfileInfo profile;

        @NotNull
        public Builder viewId(int viewId) {
            this.viewId = viewId;
            return this;
        }

        @NotNull
        public Builder stateId(int stateId) {
            this.stateId = stateId;
            return this;
        }

        @NotNull
        public Builder size(@NotNull SizeInt size) {
            this.size = size;
            return this;
        }

        @NotNull
        public Builder profile(@NotNull ColorProfileInfo profile) {
            this.profile = profile;
            return this;
        }

        @NotNull
        @Override
        public ImageState getProduct() {
            return new ImageState(this);
        }
    }

    @NotNull
    public static Builder builder() {
        return new Builder();
    }

    private ImageState(@NotNull Builder builder) {
        viewId = builder.viewId;
        stateId = builder.stateId;
        // The size is unpacked into plain width and height fields.
        width = builder.size.width;
        height = builder.size.height;
        profile = builder.profile;
    }

    /**
     * The same view and profile in the state an op on it answered.
     */
    @NotNull
    public ImageState withState(int stateId, int width, int height) {
        // For example, view 7 in state 3 at 100x80, after a crop that answers state 4 at 100x40,
        // gives view 7 in state 4 at 100x40 with the same profile.
        return builder().viewId(viewId).stateId(stateId).size(SizeInt.sizeInt(width, height)).profile(profile).getProduct();
    }

    @Override
    public String toString() {
        return "ImageState{view=" + viewId + ", state=" + stateId + ", " + width + 'x' + height + '}';
    }
}
