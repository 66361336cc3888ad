/*
 * Adapts a CatalogRecord and the CatalogNode holding it to ObjectRecord. The constructor resolves
 * the image and mask paths once, against the catalog path, and stores them. Getters for
 * expiration, resolution, print resolution, thumb type and resolution and Digimarc info take the
 * record's value, else the node's, through CatalogUtil.resolveNullable. Digimarc id, fonts and
 * color profiles come from the catalog alone. Nullable collections are answered with empty ones,
 * so callers need no null checks.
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
import com.weldezo.is.util.AbstractPath;
import com.weldezo.is.sleng.ir.MaterialTypeEnum;
import com.weldezo.is.util.Location;
import com.weldezo.is.util.Size;
import com.weldezo.is.util.SizeInt;
import com.weldezo.is.util.callbacks.Option;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A record in the catalog that holds it: the record's own values, else its catalog's. Image and mask
 * paths lie under the catalog path; a record without a path is the image of its id.
 */
public class ObjectRecordImpl implements ObjectRecord {
    /**
     * The print resolution when neither the record nor its catalogs give one, in pixels per inch.
     */
    private static final double DEFAULT_PRINT_RESOLUTION = 72;

    /**
     * Typed as CatalogNode because of the cast in the constructor, so a Catalog of any other class
     * throws ClassCastException there.
     */
    @NotNull
    private final CatalogNode catalog;
    @NotNull
    private final CatalogRecord record;
    /**
     * Null for a record of no path (the catalog's own, of the empty id).
     */
    @Nullable
    private final String imagePath;
    @Nullable
    private final String maskPath;

    /**
     * @param catalog the catalog node holding the record
     */
    public ObjectRecordImpl(@NotNull Catalog catalog, @NotNull CatalogRecord record) throws CatalogException {
        this.catalog = (CatalogNode) catalog;
        this.record = record;
        AbstractPath path = record.getPath();
        // A record with no path uses its id as the path, and that path is resolved against the
        // catalog path like any other.
        final String imagePath = CatalogUtil.resolvePath(path == null ? record.getId() : path.getPath(), catalog.getPath());
        // An empty resolved path is stored as null, so getImagePath answers null for it.
        this.imagePath = imagePath.isEmpty() ? null : imagePath;
        AbstractPath mask = record.getMaskPath();
        // Unlike the image path, an empty mask result is not turned into null; only an absent mask
        // gives null.
        maskPath = mask == null ? null : CatalogUtil.resolvePath(mask.getPath(), catalog.getPath());
    }

    @Override
    @NotNull
    public Catalog getCatalog() {
        return catalog;
    }

    @Override
    @NotNull
    public String getName() {
        // The name is the record id as stored, not the resolved image path.
        return record.getId();
    }

    @Override
    @NotNull
    public ObjectTypeEnum getType() {
        return record.getType();
    }

    @Override
    public boolean isSubstitute() {
        return record.isSubstitute();
    }

    @Override
    public boolean isVirtualPath() {
        return record.isVirtualPath();
    }

    @Override
    @Nullable
    public String getImagePath() {
        return imagePath;
    }

    @Override
    @Nullable
    public String getMaskPath() {
        return maskPath;
    }

    @Override
    @Nullable
    public Size getImageSize() {
        return record.getImageSize();
    }

    @Override
    @Nullable
    public Location getAnchor() {
        return record.getAnchor();
    }

    @Override
    public long getLastModified() {
        Long result = record.getLastModified();
        // A record with no last-modified value falls back to its time stamp.
        return result != null ? result : record.getTimeStamp();
    }

    @Override
    public long getExpiration() {
        // For example, a record expiration of null with a catalog default of 3600 gives 3600. When
        // both are null the result is -1.
        Long result = CatalogUtil.resolveNullable(record.getExpiration(), catalog.getDefaultExpiration());
        return result != null ? result : -1;
    }

    @Override
    @Nullable
    public Long getExpirationRecord() {
        // Only the record's own value, with no catalog fallback, so null shows that the record set
        // none.
        return record.getExpiration();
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

    /**
     * Empty when the record has none (as have substitutes); so are its targets, user data and hot
     * spots.
     */
    @Override
    @NotNull
    public ImageSet getImageSet() {
        // Each of these getters builds a fresh empty value whenever the record holds null.
        return record.getImageSet() != null ? record.getImageSet() : ImageSet.imageSet();
    }

    @Override
    @NotNull
    public ZoomTargets getTargets() {
        return record.getTargets() != null ? record.getTargets() : ZoomTargets.zoomTargets();
    }

    @Override
    @NotNull
    public UserData getUserData() {
        return record.getUserData() != null ? record.getUserData() : UserData.userData();
    }

    @Override
    @NotNull
    public List<HotSpot> getHotSpots() {
        return record.getHotSpots() != null ? record.getHotSpots() : Collections.<HotSpot>emptyList();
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
        return CatalogUtil.resolveNullable(record.getResolution(), catalog.getResolution());
    }

    @Override
    public double getPrintResolution() {
        Double result = CatalogUtil.resolveNullable(record.getPrintResolution(), catalog.getPrintResolution());
        // For example, with a null record value and a null catalog value, the result is 72.
        return result != null ? result : DEFAULT_PRINT_RESOLUTION;
    }

    @Override
    public ThumbTypeEnum getThumbType() {
        return CatalogUtil.resolveNullable(record.getThumbType(), catalog.getThumbType());
    }

    @Override
    public Double getThumbResolution() {
        return CatalogUtil.resolveNullable(record.getThumbResolution(), catalog.getThumbResolution());
    }

    @Override
    public DigimarcId getDigimarcId() {
        // Taken from the catalog only; the record's own Digimarc setting is used just for
        // getDigimarcInfo.
        return catalog.getDigimarcId();
    }

    @Override
    public DigimarcInfo getDigimarcInfo() {
        return CatalogUtil.resolveNullable(record.getDigimarcInfo(), catalog.getDigimarcInfo());
    }

    @Override
    public String getDefaultFont() {
        return catalog.getDefaultFont();
    }

    @Override
    public Map<FontId, FontSpec> getFonts() {
        return catalog.getFonts();
    }

    @Override
    @NotNull
    public ColorProfileSet getDefaultProfiles() throws CatalogException {
        // Profiles are worked out from the catalog node through CatalogHelper, not read from the
        // record.
        return CatalogHelper.getDefaultProfiles(catalog);
    }

    @Override
    @NotNull
    public ColorProfileSet getDefaultSourceProfiles() throws CatalogException {
        return CatalogHelper.getDefaultSourceProfiles(catalog);
    }

    @Override
    @NotNull
    public IccProfile getProfile(@NotNull String name) throws CatalogException {
        return catalog.getProfile(name);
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

    @Override
    @NotNull
    public String toString() {
        // Shows the catalog root id, the record id and the type, with both ids in quotes.
        return "ObjectRecord('" + catalog.getRootId() + "', '" + record.getId() + "', " + record.getType() + ')';
    }
}
