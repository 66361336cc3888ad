package com.weldezo.is.ps.provider;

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
 * The record a template= names, standing in for the requested record where the request takes its
 * base modifiers, image, mask, anchor and caching times from.
 */
public class TemplateRecordProxy implements ObjectRecord {
    @NotNull
    private final ObjectRecord template;

    public TemplateRecordProxy(@NotNull ObjectRecord template) {
        this.template = template;
    }

    @Override
    @NotNull
    public Catalog getCatalog() {
        return template.getCatalog();
    }

    @Override
    @NotNull
    public String getName() {
        return template.getName();
    }

    @Override
    @NotNull
    public ObjectTypeEnum getType() {
        return template.getType();
    }

    @Override
    public boolean isSubstitute() {
        return template.isSubstitute();
    }

    @Override
    public boolean isVirtualPath() {
        return template.isVirtualPath();
    }

    @Override
    @Nullable
    public String getImagePath() {
        return template.getImagePath();
    }

    @Override
    @Nullable
    public String getMaskPath() {
        return template.getMaskPath();
    }

    @Override
    @Nullable
    public Size getImageSize() {
        return template.getImageSize();
    }

    @Override
    public long getLastModified() {
        return template.getLastModified();
    }

    @Override
    public long getExpiration() {
        return template.getExpiration();
    }

    @Override
    @Nullable
    public Long getExpirationRecord() {
        return template.getExpirationRecord();
    }

    @Override
    @NotNull
    public ModifierList<PSModifierEnum> getModifier() {
        return template.getModifier();
    }

    @Override
    @NotNull
    public ModifierList<PSModifierEnum> getPostModifier() {
        return template.getPostModifier();
    }

    @Override
    @NotNull
    public ModifierList<IRModifierEnum> getIrModifier() {
        return template.getIrModifier();
    }

    @Override
    @Nullable
    public MaterialTypeEnum getMaterialType() {
        return template.getMaterialType();
    }

    @Override
    @Nullable
    public Color getMaterialColor() {
        return template.getMaterialColor();
    }

    @Override
    public ImageSet getImageSet() {
        return template.getImageSet();
    }

    @Override
    public ZoomTargets getTargets() {
        return template.getTargets();
    }

    @Override
    public UserData getUserData() {
        return template.getUserData();
    }

    @Override
    public List<HotSpot> getHotSpots() {
        return template.getHotSpots();
    }

    @Override
    @NotNull
    public Option<String> getAssetType() {
        return template.getAssetType();
    }

    @Override
    public String getUserType() {
        return template.getUserType();
    }

    @Override
    public Double getResolution() {
        return template.getResolution();
    }

    @Override
    public double getPrintResolution() {
        return template.getPrintResolution();
    }

    @Override
    public ThumbTypeEnum getThumbType() {
        return template.getThumbType();
    }

    @Override
    public Double getThumbResolution() {
        return template.getThumbResolution();
    }

    @Override
    public DigimarcId getDigimarcId() {
        return template.getDigimarcId();
    }

    @Override
    public DigimarcInfo getDigimarcInfo() {
        return template.getDigimarcInfo();
    }

    @Override
    public String getDefaultFont() {
        return template.getDefaultFont();
    }

    @Override
    public Map<FontId, FontSpec> getFonts() {
        return template.getFonts();
    }

    @Override
    @NotNull
    public ColorProfileSet getDefaultProfiles() throws CatalogException {
        return template.getDefaultProfiles();
    }

    @Override
    @NotNull
    public ColorProfileSet getDefaultSourceProfiles() throws CatalogException {
        return template.getDefaultSourceProfiles();
    }

    @Override
    @NotNull
    public IccProfile getProfile(@NotNull String name) throws CatalogException {
        return template.getProfile(name);
    }

    @Override
    @NotNull
    public Option<SizeInt> getVideoSize() {
        return template.getVideoSize();
    }

    @Override
    @NotNull
    public Option<Long> getTotalStreamBitRate() {
        return template.getTotalStreamBitRate();
    }

    @Override
    @NotNull
    public Option<Long> getAudioBitRate() {
        return template.getAudioBitRate();
    }

    @Override
    @NotNull
    public Option<Long> getVideoBitRate() {
        return template.getVideoBitRate();
    }

    @Override
    @Nullable
    public Location getAnchor() {
        return template.getAnchor();
    }
}
