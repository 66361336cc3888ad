/*
 * Abstract base whose every ObjectRecord method returns the wrapped record's answer unchanged,
 * checked CatalogException included. A subclass such as RuleSetObjectRecord overrides only the
 * members it alters and inherits the rest. Because the class is abstract, a method later added to
 * ObjectRecord and not forwarded here compiles in this class but must then be written in each
 * concrete subclass. Each call goes straight to the wrapped record, so that record's own values
 * are what the callers see.
 */
package com.weldezo.is.catalog.client;

import com.weldezo.is.catalog.util.ObjectTypeEnum;
import com.weldezo.is.provider.IRModifierEnum;
import com.weldezo.is.provider.ImageSet;
import com.weldezo.is.provider.ModifierList;
import com.weldezo.is.provider.PSModifierEnum;
import com.weldezo.is.provider.ThumbTypeEnum;
import com.weldezo.is.provider.UserData;
import com.weldezo.is.provider.ZoomTargets;
import com.weldezo.is.provider.catalog.Catalog;
import com.weldezo.is.provider.catalog.CatalogException;
import com.weldezo.is.provider.catalog.ObjectRecord;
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
 * A record that hands every call on to another; the decorators change what they stand in for.
 */
public abstract class ObjectRecordDecorator implements ObjectRecord {
    /**
     * Protected so that subclasses can read the wrapped record when building what they override.
     */
    @NotNull
    protected final ObjectRecord record;

    protected ObjectRecordDecorator(@NotNull ObjectRecord record) {
        this.record = record;
    }

    /**
     * Overriding this changes only what callers get from getCatalog. Forwarded calls such as
     * getDefaultProfiles, getFonts or getExpiration still resolve against the wrapped record's own
     * catalog.
     */
    @Override
    @NotNull
    public Catalog getCatalog() {
        return record.getCatalog();
    }

    @Override
    @NotNull
    public String getName() {
        return record.getName();
    }

    @Override
    @NotNull
    public ObjectTypeEnum getType() {
        return record.getType();
    }

    /**
     * Forwarded, so trackers and DefaultImageCatalog judge a decorated record by the wrapped
     * record's substitute flag.
     */
    @Override
    public boolean isSubstitute() {
        return record.isSubstitute();
    }

    @Override
    public boolean isVirtualPath() {
        return record.isVirtualPath();
    }

    /**
     * Null stays null, which DefaultImageCatalog reads as a missing image.
     */
    @Override
    @Nullable
    public String getImagePath() {
        return record.getImagePath();
    }

    @Override
    @Nullable
    public String getMaskPath() {
        return record.getMaskPath();
    }

    @Override
    @Nullable
    public Size getImageSize() {
        return record.getImageSize();
    }

    @Override
    public long getLastModified() {
        return record.getLastModified();
    }

    /**
     * Forwarded as the wrapped record computes it, catalog fallback included, while
     * getExpirationRecord below forwards the record's own raw value.
     */
    @Override
    public long getExpiration() {
        return record.getExpiration();
    }

    @Override
    @Nullable
    public Long getExpirationRecord() {
        return record.getExpirationRecord();
    }

    @Override
    @NotNull
    public ModifierList<PSModifierEnum> getModifier() {
        return record.getModifier();
    }

    @Override
    @NotNull
    public ModifierList<PSModifierEnum> getPostModifier() {
        return record.getPostModifier();
    }

    @Override
    @NotNull
    public ModifierList<IRModifierEnum> getIrModifier() {
        return record.getIrModifier();
    }

    @Override
    @Nullable
    public MaterialTypeEnum getMaterialType() {
        return record.getMaterialType();
    }

    @Override
    @Nullable
    public Color getMaterialColor() {
        return record.getMaterialColor();
    }

    @Override
    public ImageSet getImageSet() {
        return record.getImageSet();
    }

    @Override
    public ZoomTargets getTargets() {
        return record.getTargets();
    }

    @Override
    public UserData getUserData() {
        return record.getUserData();
    }

    @Override
    public List<HotSpot> getHotSpots() {
        return record.getHotSpots();
    }

    @Override
    @NotNull
    public Option<String> getAssetType() {
        return record.getAssetType();
    }

    @Override
    public String getUserType() {
        return record.getUserType();
    }

    @Override
    public Double getResolution() {
        return record.getResolution();
    }

    @Override
    public double getPrintResolution() {
        return record.getPrintResolution();
    }

    @Override
    public ThumbTypeEnum getThumbType() {
        return record.getThumbType();
    }

    @Override
    public Double getThumbResolution() {
        return record.getThumbResolution();
    }

    @Override
    public DigimarcId getDigimarcId() {
        return record.getDigimarcId();
    }

    @Override
    public DigimarcInfo getDigimarcInfo() {
        return record.getDigimarcInfo();
    }

    @Override
    public String getDefaultFont() {
        return record.getDefaultFont();
    }

    @Override
    public Map<FontId, FontSpec> getFonts() {
        return record.getFonts();
    }

    /**
     * The profile methods below pass through any CatalogException that the wrapped record throws.
     */
    @Override
    @NotNull
    public ColorProfileSet getDefaultProfiles() throws CatalogException {
        return record.getDefaultProfiles();
    }

    @Override
    @NotNull
    public ColorProfileSet getDefaultSourceProfiles() throws CatalogException {
        return record.getDefaultSourceProfiles();
    }

    @Override
    @NotNull
    public IccProfile getProfile(@NotNull String name) throws CatalogException {
        return record.getProfile(name);
    }

    @Override
    @NotNull
    public Option<SizeInt> getVideoSize() {
        return record.getVideoSize();
    }

    @Override
    @NotNull
    public Option<Long> getTotalStreamBitRate() {
        return record.getTotalStreamBitRate();
    }

    @Override
    @NotNull
    public Option<Long> getAudioBitRate() {
        return record.getAudioBitRate();
    }

    @Override
    @NotNull
    public Option<Long> getVideoBitRate() {
        return record.getVideoBitRate();
    }

    /**
     * A subclass wanting a different anchor must override this, since the wrapped record's anchor
     * is returned as is.
     */
    @Override
    @Nullable
    public Location getAnchor() {
        return record.getAnchor();
    }
}
