/*
 * Holds the inputs of one image request in a single immutable-reference object, and feeds them
 * into two separate Adler32 checksums. The pixel-affecting inputs go into one: the sleng bytes,
 * the optimize flag and the version key. The metadata goes into the other: user data, image set,
 * zoom targets and hotspot maps. The record id, size, modifiers, default flag and exception are in
 * neither digest. Callers pass the digest object in and get the same instance back, so the calls
 * can be chained or mixed with other updates.
 */
package com.weldezo.is.ps.provider.fvctx;

import com.weldezo.is.provider.ImageSet;
import com.weldezo.is.provider.UserData;
import com.weldezo.is.provider.ZoomTargets;
import com.weldezo.is.sleng.HotSpot;
import com.weldezo.is.util.DigestAdler32;
import com.weldezo.is.util.SizeInt;
import com.weldezo.is.util.collections.CollectionUtil;

import java.util.List;
import java.util.zip.Adler32;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FvctxImageProps {

    /**
     * Fed into the image digest as a single byte, 1 or 0.
     */
    private final boolean optimize;
    @NotNull
    private final byte[] sleng;
    @NotNull
    private final byte[] versionKey;
    @NotNull
    private final String recordId;
    @NotNull
    private final SizeInt size;
    @NotNull
    private final UserData userData;
    @NotNull
    private final ImageSet imageSet;
    @NotNull
    private final ZoomTargets targets;
    @NotNull
    private final List<HotSpot> maps;
    @NotNull
    private final String modifier;
    @NotNull
    private final String postModifier;
    /**
     * Plain data carried for callers. It is not part of either digest.
     */
    private final boolean defaultImage;
    /**
     * The only nullable field, so callers must check it before use.
     */
    @Nullable
    private final Throwable exception;

    public FvctxImageProps(boolean optimize,
                           @NotNull byte[] sleng,
                           @NotNull byte[] versionKey,
                           @NotNull String recordId,
                           @NotNull SizeInt size,
                           @NotNull UserData userData,
                           @NotNull ImageSet imageSet,
                           @NotNull ZoomTargets targets,
                           @NotNull List<HotSpot> maps,
                           @NotNull String modifier,
                           @NotNull String postModifier,
                           boolean defaultImage,
                           @Nullable Throwable exception) {
        this.optimize = optimize;
        this.sleng = sleng;
        this.versionKey = versionKey;
        this.recordId = recordId;
        this.size = size;
        this.userData = userData;
        this.imageSet = imageSet;
        this.targets = targets;
        // The list goes through CollectionUtil.unmodifiableCopy. The two byte arrays are kept and
        // returned as the references passed in.
        this.maps = CollectionUtil.unmodifiableCopy(maps);
        this.modifier = modifier;
        this.postModifier = postModifier;
        this.defaultImage = defaultImage;
        this.exception = exception;
    }

    public boolean isOptimize() {
        return optimize;
    }

    @NotNull
    public byte[] getSleng() {
        return sleng;
    }

    @NotNull
    public byte[] getVersionKey() {
        return versionKey;
    }

    @NotNull
    public String getRecordId() {
        return recordId;
    }

    @NotNull
    public SizeInt getSize() {
        return size;
    }

    @NotNull
    public UserData getUserData() {
        return userData;
    }

    @NotNull
    public ImageSet getImageSet() {
        return imageSet;
    }

    @NotNull
    public ZoomTargets getTargets() {
        return targets;
    }

    @NotNull
    public List<HotSpot> getMaps() {
        return maps;
    }

    @NotNull
    public String getModifier() {
        return modifier;
    }

    @NotNull
    public String getPostModifier() {
        return postModifier;
    }

    public boolean isDefaultImage() {
        return defaultImage;
    }

    @Nullable
    public Throwable getException() {
        return exception;
    }

    /**
     * The update order is sleng bytes, optimize flag, then version key. Swapping any two changes
     * the resulting checksum, so every producer and consumer of these values must keep the same
     * order.
     */
    @NotNull
    public static Adler32 updateImageDigest(@NotNull Adler32 imageDigest, @NotNull FvctxImageProps imageProps) {
        imageDigest.update(imageProps.getSleng());
        // Adler32.update(int) adds only the low byte of its argument, so the flag costs exactly
        // one byte in the checksum.
        imageDigest.update(imageProps.isOptimize() ? 1 : 0);
        imageDigest.update(imageProps.getVersionKey());
        return imageDigest;
    }

    /**
     * Each value is serialized by its own serializer before being added. Hotspots are added one by
     * one in list order, so the same hotspots in a different order give a different checksum.
     */
    @NotNull
    public static Adler32 updateMetaDigest(@NotNull Adler32 metaDigest, @NotNull FvctxImageProps imageProps) {
        DigestAdler32.updateDigest(metaDigest, imageProps.getUserData(), UserData.userDataSerializer());
        DigestAdler32.updateDigest(metaDigest, imageProps.getImageSet(), ImageSet.imageSetSerializer());
        DigestAdler32.updateDigest(metaDigest, imageProps.getTargets(), ZoomTargets.zoomTargetsSerializer());
        for (HotSpot hotSpot : imageProps.getMaps()) {
            DigestAdler32.updateDigest(metaDigest, hotSpot, HotSpot.hotspotSerializer());
        }
        return metaDigest;
    }

    /**
     * Leaves out the byte arrays, the optimize flag, both modifiers and the exception, so two
     * objects that print the same can still differ.
     */
    @Override
    public String toString() {
        return "FvctxImageProps{" +
                "recordId=" + recordId +
                ", size=" + size +
                ", userData=" + userData +
                ", imageSet=" + imageSet +
                ", targets=" + targets +
                ", maps=" + maps +
                ", defaultImage=" + defaultImage +
                '}';
    }
}
