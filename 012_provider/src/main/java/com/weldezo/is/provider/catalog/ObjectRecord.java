package com.weldezo.is.provider.catalog;

import com.weldezo.is.catalog.util.ObjectTypeEnum;
import com.weldezo.is.provider.ImageSet;
import com.weldezo.is.provider.IRModifierEnum;
import com.weldezo.is.provider.ModifierList;
import com.weldezo.is.provider.PSModifierEnum;
import com.weldezo.is.provider.ThumbTypeEnum;
import com.weldezo.is.provider.UserData;
import com.weldezo.is.provider.ZoomTargets;
import com.weldezo.is.sleng.Color;
import com.weldezo.is.sleng.ColorProfileSet;
import com.weldezo.is.sleng.DigimarcId;
import com.weldezo.is.sleng.DigimarcInfo;
import com.weldezo.is.sleng.FontId;
import com.weldezo.is.sleng.FontSpec;
import com.weldezo.is.sleng.HotSpot;
import com.weldezo.is.sleng.IccProfile;
import com.weldezo.is.sleng.ir.MaterialTypeEnum;
import com.weldezo.is.util.Location;
import com.weldezo.is.util.Size;
import com.weldezo.is.util.SizeInt;
import com.weldezo.is.util.callbacks.Option;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A catalog record as a request sees it, with the catalog's defaults applied.
 */
public interface ObjectRecord {

    /**
     * The catalog the record belongs to.
     */
    @NotNull
    Catalog getCatalog();

    /**
     * The record's id, relative to its catalog's root id.
     */
    @NotNull
    String getName();

    @NotNull
    ObjectTypeEnum getType();

    /**
     * True for the stand-in of a record the catalog does not hold.
     */
    boolean isSubstitute();

    /**
     * True when the record's id is a path that is not the path of its file.
     */
    boolean isVirtualPath();

    @Nullable
    String getImagePath();

    @Nullable
    String getMaskPath();

    @Nullable
    Size getImageSize();

    /**
     * The point of the image that stays in place when it is scaled or placed, null for none.
     */
    @Nullable
    Location getAnchor();

    long getLastModified();

    /**
     * The time to live in milliseconds, the record's own or the catalog's; -1 for none.
     */
    long getExpiration();

    /**
     * The record's own time to live, null when it has none.
     */
    @Nullable
    Long getExpirationRecord();

    @NotNull
    ModifierList<PSModifierEnum> getModifier();

    @NotNull
    ModifierList<PSModifierEnum> getPostModifier();

    /**
     * The modifier of an image rendering record, applied before the request's query.
     */
    @NotNull
    ModifierList<IRModifierEnum> getIrModifier();

    /**
     * Whether a material record is a texture (its image) or a flat colour; null when not given.
     */
    @Nullable
    MaterialTypeEnum getMaterialType();

    @Nullable
    Color getMaterialColor();

    ImageSet getImageSet();

    ZoomTargets getTargets();

    UserData getUserData();

    List<HotSpot> getHotSpots();

    @NotNull
    Option<String> getAssetType();

    String getUserType();

    Double getResolution();

    double getPrintResolution();

    ThumbTypeEnum getThumbType();

    Double getThumbResolution();

    DigimarcId getDigimarcId();

    DigimarcInfo getDigimarcInfo();

    String getDefaultFont();

    Map<FontId, FontSpec> getFonts();

    @NotNull
    ColorProfileSet getDefaultProfiles() throws CatalogException;

    @NotNull
    ColorProfileSet getDefaultSourceProfiles() throws CatalogException;

    /**
     * The ICC profile of that name in the record's catalog.
     */
    @NotNull
    IccProfile getProfile(@NotNull String name) throws CatalogException;

    @NotNull
    Option<SizeInt> getVideoSize();

    @NotNull
    Option<Long> getTotalStreamBitRate();

    @NotNull
    Option<Long> getAudioBitRate();

    @NotNull
    Option<Long> getVideoBitRate();
}
