/*
 * Turns a server-side catalog record into an immutable client copy, reading each field once in the
 * private constructor. The three modifier strings are parsed there into modifier lists, and a null
 * string becomes the list from the no-argument factory, so the modifier getters never return null.
 * Instances come only through the shared converter, which wraps the constructor. A
 * ConversionException from parsing propagates out of convert and no record is made. The remaining
 * getters return the copied values unchanged.
 */
package com.weldezo.is.catalog.client;

import com.weldezo.is.catalog.util.ObjectTypeEnum;
import com.weldezo.is.ir.provider.parsers.query.IRModifierListConverter;
import com.weldezo.is.provider.IRModifierEnum;
import com.weldezo.is.provider.ImageSet;
import com.weldezo.is.provider.ModifierList;
import com.weldezo.is.provider.PSModifierEnum;
import com.weldezo.is.provider.ThumbTypeEnum;
import com.weldezo.is.provider.UserData;
import com.weldezo.is.provider.ZoomTargets;
import com.weldezo.is.ps.provider.parsers.query.PSModifierListConverter;
import com.weldezo.is.sleng.Color;
import com.weldezo.is.sleng.DigimarcInfo;
import com.weldezo.is.sleng.HotSpot;
import com.weldezo.is.util.AbstractPath;
import com.weldezo.is.sleng.ir.MaterialTypeEnum;
import com.weldezo.is.util.Location;
import com.weldezo.is.util.OneWayConverter;
import com.weldezo.is.util.Size;
import com.weldezo.is.util.SizeInt;
import com.weldezo.is.util.callbacks.Option;

import java.util.Collections;
import java.util.List;

import org.apache.commons.beanutils.ConversionException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Read-only client view of one catalog record, filled once from com.weldezo.is.catalog.CatalogRecord
 * through catalogRecordConverter(), which parses the modifiers (a bad one fails the conversion).
 */
public class CatalogRecord {

    /**
     * One stateless anonymous converter shared by all callers through catalogRecordConverter(); it
     * does nothing beyond calling the private constructor.
     */
    private static final OneWayConverter<com.weldezo.is.catalog.CatalogRecord, CatalogRecord> CONVERTER =
            new OneWayConverter<com.weldezo.is.catalog.CatalogRecord, CatalogRecord>(
                    com.weldezo.is.catalog.CatalogRecord.class, CatalogRecord.class) {
                @Override
                @NotNull
                public CatalogRecord convert(@NotNull com.weldezo.is.catalog.CatalogRecord src) throws ConversionException {
                    // ConversionException is unchecked, so a parse failure reaches the caller of
                    // convert without being wrapped.
                    return new CatalogRecord(src);
                }
            };

    @NotNull private final String id;
    @NotNull private final ObjectTypeEnum type;
    @NotNull private final String rootId;
    private final boolean substitute;
    private final boolean virtualPath;
    @Nullable private final AbstractPath path;
    @Nullable private final AbstractPath maskPath;
    /**
     * Built from the source's modifier string; a record without one still holds a list here, never
     * null.
     */
    @NotNull private final ModifierList<PSModifierEnum> modifier;
    @NotNull private final ModifierList<PSModifierEnum> postModifier;
    @NotNull private final ModifierList<IRModifierEnum> irModifier;
    @Nullable private final MaterialTypeEnum materialType;
    @Nullable private final Color materialColor;
    @Nullable private final Long lastModified;
    /**
     * A primitive, so it always holds a value, unlike lastModified and expiration, which may be
     * null.
     */
    private final long timeStamp;
    @Nullable private final Long expiration;
    @Nullable private final DigimarcInfo digimarcInfo;
    @Nullable private final Size imageSize;
    @Nullable private final Location anchor;
    @Nullable private final Double resolution;
    @Nullable private final Double printResolution;
    @Nullable private final ThumbTypeEnum thumbType;
    @Nullable private final Double thumbResolution;
    @Nullable private final ImageSet imageSet;
    @Nullable private final List<HotSpot> hotSpots;
    @Nullable private final ZoomTargets targets;
    @Nullable private final UserData userData;
    @Nullable private final String userType;
    /**
     * The Option fields are copied as given and marked NotNull, so absence is an empty Option
     * rather than null.
     */
    @NotNull private final Option<String> assetType;
    @NotNull private final Option<SizeInt> videoSize;
    @NotNull private final Option<Long> totalStreamBitRate;
    @NotNull private final Option<Long> audioBitRate;
    @NotNull private final Option<Long> videoBitRate;

    /**
     * Fields are read in declaration order from src; a parse failure on a modifier stops
     * construction part way, and no partly filled record escapes.
     */
    private CatalogRecord(@NotNull com.weldezo.is.catalog.CatalogRecord src) throws ConversionException {
        id = src.getId();
        type = src.getType();
        rootId = src.getRootId();
        substitute = src.isSubstitute();
        virtualPath = src.isVirtualPath();
        path = src.getPath();
        maskPath = src.getMaskPath();
        // parse maps a null string to the factory list, so getModifier and getPostModifier return
        // a list even when the source has no modifier.
        modifier = parse(src.getModifier());
        postModifier = parse(src.getPostModifier());
        // Follows the same null rule as parse but with the IR converter; it is written inline
        // because parse only yields lists of PSModifierEnum.
        irModifier = src.getIrModifier() == null ? IRModifierListConverter.irModifierList()
                : IRModifierListConverter.irModifierListConverter().convert(src.getIrModifier());
        materialType = src.getMaterialType();
        materialColor = src.getMaterialColor();
        lastModified = src.getLastModified();
        timeStamp = src.getTimeStamp();
        expiration = src.getExpiration();
        digimarcInfo = src.getDigimarcInfo();
        imageSize = src.getImageSize();
        anchor = src.getAnchor();
        resolution = src.getResolution();
        printResolution = src.getPrintResolution();
        thumbType = src.getThumbType();
        thumbResolution = src.getThumbResolution();
        imageSet = src.getImageSet();
        // Wrapped as an unmodifiable view, so callers cannot add or remove hot spots through this
        // record; a null list from src stays null.
        hotSpots = src.getHotSpots() == null ? null : Collections.unmodifiableList(src.getHotSpots());
        targets = src.getTargets();
        userData = src.getUserData();
        userType = src.getUserType();
        assetType = src.getAssetType();
        videoSize = src.getVideoSize();
        totalStreamBitRate = src.getTotalStreamBitRate();
        audioBitRate = src.getAudioBitRate();
        videoBitRate = src.getVideoBitRate();
    }

    /**
     * Converts a server record; the modifiers are parsed here, so a bad one throws.
     */
    @NotNull
    public static OneWayConverter<com.weldezo.is.catalog.CatalogRecord, CatalogRecord> catalogRecordConverter() {
        // Returns the same converter instance on every call.
        return CONVERTER;
    }

    @NotNull
    private static ModifierList<PSModifierEnum> parse(@Nullable String modifier) throws ConversionException {
        // A null modifier is not an error; only a non-null string that fails to parse throws.
        return modifier == null ? PSModifierListConverter.psModifierList()
                : PSModifierListConverter.psModifierListConverter().convert(modifier);
    }

    /**
     * The id relative to the record's catalog.
     */
    @NotNull
    public String getId() {
        return id;
    }

    @NotNull
    public ObjectTypeEnum getType() {
        return type;
    }

    /**
     * The root id of the catalog holding the record; "" for the default catalog.
     */
    @NotNull
    public String getRootId() {
        return rootId;
    }

    public boolean isSubstitute() {
        return substitute;
    }

    public boolean isVirtualPath() {
        return virtualPath;
    }

    @Nullable
    public AbstractPath getPath() {
        return path;
    }

    @Nullable
    public AbstractPath getMaskPath() {
        return maskPath;
    }

    @NotNull
    public ModifierList<PSModifierEnum> getModifier() {
        return modifier;
    }

    @NotNull
    public ModifierList<PSModifierEnum> getPostModifier() {
        return postModifier;
    }

    @NotNull
    public ModifierList<IRModifierEnum> getIrModifier() {
        return irModifier;
    }

    @Nullable
    public MaterialTypeEnum getMaterialType() {
        return materialType;
    }

    @Nullable
    public Color getMaterialColor() {
        return materialColor;
    }

    @Nullable
    public Long getLastModified() {
        return lastModified;
    }

    /**
     * When the record's source was compiled.
     */
    public long getTimeStamp() {
        return timeStamp;
    }

    @Nullable
    public Long getExpiration() {
        return expiration;
    }

    @Nullable
    public DigimarcInfo getDigimarcInfo() {
        return digimarcInfo;
    }

    @Nullable
    public Size getImageSize() {
        return imageSize;
    }

    @Nullable
    public Location getAnchor() {
        return anchor;
    }

    @Nullable
    public Double getResolution() {
        return resolution;
    }

    @Nullable
    public Double getPrintResolution() {
        return printResolution;
    }

    @Nullable
    public ThumbTypeEnum getThumbType() {
        return thumbType;
    }

    @Nullable
    public Double getThumbResolution() {
        return thumbResolution;
    }

    @Nullable
    public ImageSet getImageSet() {
        return imageSet;
    }

    @Nullable
    public List<HotSpot> getHotSpots() {
        return hotSpots;
    }

    @Nullable
    public ZoomTargets getTargets() {
        return targets;
    }

    @Nullable
    public UserData getUserData() {
        return userData;
    }

    @Nullable
    public String getUserType() {
        return userType;
    }

    @NotNull
    public Option<String> getAssetType() {
        return assetType;
    }

    @NotNull
    public Option<SizeInt> getVideoSize() {
        return videoSize;
    }

    @NotNull
    public Option<Long> getTotalStreamBitRate() {
        return totalStreamBitRate;
    }

    @NotNull
    public Option<Long> getAudioBitRate() {
        return audioBitRate;
    }

    @NotNull
    public Option<Long> getVideoBitRate() {
        return videoBitRate;
    }

    @Override
    @NotNull
    public String toString() {
        // Root id "" for the default catalog and id "a/b" give CatalogRecord('', 'a/b', followed
        // by the type and a closing parenthesis.
        return "CatalogRecord('" + rootId + "', '" + id + "', " + type + ')';
    }
}
