/*
 * Holds every property of one catalog record as a mutable bean, with id, type and root id never
 * null and the rest either nullable or wrapped in an Option that defaults to none. Binding a
 * catalog through setCatalog also overwrites the root id, so the two stay aligned when the catalog
 * is bound after any setRootId call. For XML, the Adapter turns a record into a flat Builder of
 * public fields and back again. doMarshal unwraps each Option with orNull and encodes null hot
 * spots as hasHotSpots false plus an empty list, and Builder.getProduct reverses both steps.
 * equals compares every copied property, while hashCode uses only id and type, so equal records
 * always hash alike.
 */
package com.weldezo.is.catalog;

import com.weldezo.is.catalog.util.ObjectTypeEnum;
import com.weldezo.is.provider.ImageSet;
import com.weldezo.is.provider.ThumbTypeEnum;
import com.weldezo.is.provider.UserData;
import com.weldezo.is.provider.ZoomTargets;
import com.weldezo.is.sleng.Color;
import com.weldezo.is.sleng.DigimarcInfo;
import com.weldezo.is.sleng.HotSpot;
import com.weldezo.is.sleng.ir.MaterialAlignEnum;
import com.weldezo.is.sleng.ir.MaterialRepeatEnum;
import com.weldezo.is.sleng.ir.MaterialSharpenEnum;
import com.weldezo.is.sleng.ir.MaterialTypeEnum;
import com.weldezo.is.util.AbstractPath;
import com.weldezo.is.util.Factory;
import com.weldezo.is.util.Location;
import com.weldezo.is.util.Size;
import com.weldezo.is.util.SizeInt;
import com.weldezo.is.util.callbacks.Option;
import com.weldezo.is.util.collections.CollectionUtil;
import com.weldezo.is.util.xml.NullSafeXmlAdapter;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One catalog record: an image (IS), static content, FXG or IR record, kept in its catalog under
 * "PREFIX:id". The record builders set the properties by name from a record file's columns;
 * sourcePath and timeStamp tell which compiled file, and which version of it, the record came
 * from. The catalog is not serialized: the store binds it again on loading, and the wire form
 * (Builder) leaves it out.
 */
@XmlJavaTypeAdapter(type = CatalogRecord.Builder.class, value = CatalogRecord.Adapter.class)
public class CatalogRecord implements Serializable {
    /**
     * Never null; starts empty so that a record made by the no-argument constructor still has a
     * usable id before the wire form fills it in.
     */
    @NotNull
    private String id = "";
    /**
     * Defaults to IS when nothing sets a type, which is the case for a bare no-argument record.
     */
    @NotNull
    private ObjectTypeEnum type = ObjectTypeEnum.IS;
    /**
     * Starts empty and is replaced by the catalog's root id whenever a non-null catalog is bound
     * through setCatalog, so a value set here earlier does not survive that call.
     */
    @NotNull
    private String rootId = "";
    /**
     * CatalogRecordBeanSerializer overwrites this on every load with the path it was built for,
     * even when that path is null.
     */
    @Nullable
    private String sourcePath;
    /**
     * Starts at -1 until a builder or setter supplies a value, and takes part in equals like every
     * other copied property.
     */
    private long timeStamp = -1L;
    /**
     * Transient, so Java serialization skips it; the Builder has no field for it, and equals and
     * hashCode ignore it, so a loaded record has no catalog until one is bound again.
     */
    @Nullable
    private transient CatalogAttributes catalog;
    private boolean virtualPath;
    private boolean substitute;
    @Nullable
    private Long lastModified;
    @Nullable
    private AbstractPath path;
    @Nullable
    private String modifier;
    @Nullable
    private String postModifier;
    @Nullable
    private Long expiration;
    @Nullable
    private DigimarcInfo digimarcInfo;
    @Nullable
    private Size imageSize;
    @Nullable
    private Location anchor;
    @Nullable
    private AbstractPath maskPath;
    @Nullable
    private Double printResolution;
    @Nullable
    private Double resolution;
    @Nullable
    private ThumbTypeEnum thumbType;
    @Nullable
    private Double thumbResolution;
    @Nullable
    private ImageSet imageSet;
    /**
     * Null and an empty list are kept apart: the Builder carries the difference in hasHotSpots, so
     * a round trip through XML returns null for null and an empty list for an empty one.
     */
    @Nullable
    private List<HotSpot> hotSpots;
    @Nullable
    private ZoomTargets targets;
    @Nullable
    private UserData userData;
    /**
     * These Option fields are never null and default to none; the Builder holds the same values as
     * plain nullable fields and converts at both ends.
     */
    @NotNull
    private Option<SizeInt> videoSize = Option.none();
    @NotNull
    private Option<Long> videoBitRate = Option.none();
    @NotNull
    private Option<String> assetType = Option.none();
    @NotNull
    private Option<Long> audioBitRate = Option.none();
    @NotNull
    private Option<Long> totalStreamBitRate = Option.none();
    @Nullable
    private String userType;
    @Nullable
    private MaterialAlignEnum materialAlignment;
    @Nullable
    private AbstractPath materialAuxPath;
    @Nullable
    private Color materialBaseColor;
    @Nullable
    private Color materialColor;
    @Nullable
    private Double materialGloss;
    @Nullable
    private Double materialGroutWidth;
    @Nullable
    private Integer materialIllum;
    @Nullable
    private String irModifier;
    @Nullable
    private String materialRenderSettings;
    @Nullable
    private MaterialRepeatEnum materialRepeat;
    @Nullable
    private Double materialRoughness;
    @Nullable
    private MaterialSharpenEnum materialSharpen;
    @Nullable
    private Size materialObjectSize;
    @Nullable
    private MaterialTypeEnum materialType;

    /**
     * Static factory that only forwards to the protected constructor, leaving root id, catalog and
     * all other properties at their defaults.
     */
    @NotNull
    public static CatalogRecord catalogRecord(@NotNull String id, @NotNull ObjectTypeEnum type) {
        return new CatalogRecord(id, type);
    }

    /**
     * Protected so subclasses can build on it; root id stays empty here until setRootId or
     * setCatalog supplies one.
     */
    protected CatalogRecord(@NotNull String id, @NotNull ObjectTypeEnum type) {
        this.id = id;
        this.type = type;
    }

    /**
     * For the wire form.
     */
    public CatalogRecord() {
    }

    /**
     * The id within the catalog, without the root id.
     */
    @NotNull
    public String getId() {
        return id;
    }

    /**
     * Accepts the value as given; the NotNull annotation is the only guard, and equals and
     * hashCode call id.hashCode and id.equals directly.
     */
    public void setId(@NotNull String id) {
        this.id = id;
    }

    @NotNull
    public ObjectTypeEnum getType() {
        return type;
    }

    public void setType(@NotNull ObjectTypeEnum type) {
        this.type = type;
    }

    @NotNull
    public String getRootId() {
        return rootId;
    }

    /**
     * A later setCatalog with a non-null catalog replaces whatever is set here, so the call order
     * decides which root id wins.
     */
    public void setRootId(@NotNull String rootId) {
        this.rootId = rootId;
    }

    @Nullable
    public String getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(@Nullable String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    @Nullable
    public CatalogAttributes getCatalog() {
        return catalog;
    }

    /**
     * The record takes the catalog's root id too.
     */
    public void setCatalog(@Nullable CatalogAttributes catalog) {
        // Passing null clears the catalog but keeps the current root id, because the copy below
        // runs only for a non-null catalog.
        this.catalog = catalog;
        if (catalog != null) {
            // Copying the root id keeps it in step with the bound catalog, and the root id still
            // counts in equals after the catalog field is dropped by serialization.
            rootId = catalog.getRootId();
        }
    }

    /**
     * True for a record that stands in for one the catalog does not hold.
     */
    public boolean isSubstitute() {
        return substitute;
    }

    public void setSubstitute(boolean substitute) {
        this.substitute = substitute;
    }

    public boolean isVirtualPath() {
        return virtualPath;
    }

    public void setVirtualPath(boolean virtualPath) {
        this.virtualPath = virtualPath;
    }

    @Nullable
    public Long getLastModified() {
        return lastModified;
    }

    public void setLastModified(@Nullable Long lastModified) {
        this.lastModified = lastModified;
    }

    @Nullable
    public AbstractPath getPath() {
        return path;
    }

    public void setPath(@Nullable AbstractPath path) {
        this.path = path;
    }

    @Nullable
    public String getModifier() {
        return modifier;
    }

    public void setModifier(@Nullable String modifier) {
        this.modifier = modifier;
    }

    @Nullable
    public String getPostModifier() {
        return postModifier;
    }

    public void setPostModifier(@Nullable String postModifier) {
        this.postModifier = postModifier;
    }

    @Nullable
    public Long getExpiration() {
        return expiration;
    }

    public void setExpiration(@Nullable Long expiration) {
        this.expiration = expiration;
    }

    @Nullable
    public DigimarcInfo getDigimarcInfo() {
        return digimarcInfo;
    }

    public void setDigimarcInfo(@Nullable DigimarcInfo digimarcInfo) {
        this.digimarcInfo = digimarcInfo;
    }

    @Nullable
    public Size getImageSize() {
        return imageSize;
    }

    public void setImageSize(@Nullable Size imageSize) {
        this.imageSize = imageSize;
    }

    @Nullable
    public Location getAnchor() {
        return anchor;
    }

    public void setAnchor(@Nullable Location anchor) {
        this.anchor = anchor;
    }

    @Nullable
    public AbstractPath getMaskPath() {
        return maskPath;
    }

    public void setMaskPath(@Nullable AbstractPath maskPath) {
        this.maskPath = maskPath;
    }

    @Nullable
    public Double getPrintResolution() {
        return printResolution;
    }

    public void setPrintResolution(@Nullable Double printResolution) {
        this.printResolution = printResolution;
    }

    @Nullable
    public Double getResolution() {
        return resolution;
    }

    public void setResolution(@Nullable Double resolution) {
        this.resolution = resolution;
    }

    @Nullable
    public ThumbTypeEnum getThumbType() {
        return thumbType;
    }

    public void setThumbType(@Nullable ThumbTypeEnum thumbType) {
        this.thumbType = thumbType;
    }

    @Nullable
    public Double getThumbResolution() {
        return thumbResolution;
    }

    public void setThumbResolution(@Nullable Double thumbResolution) {
        this.thumbResolution = thumbResolution;
    }

    @Nullable
    public ImageSet getImageSet() {
        return imageSet;
    }

    public void setImageSet(@Nullable ImageSet imageSet) {
        this.imageSet = imageSet;
    }

    @Nullable
    public List<HotSpot> getHotSpots() {
        return hotSpots;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through this record and
     * through any Builder made from it.
     */
    public void setHotSpots(@Nullable List<HotSpot> hotSpots) {
        this.hotSpots = hotSpots;
    }

    @Nullable
    public ZoomTargets getTargets() {
        return targets;
    }

    public void setTargets(@Nullable ZoomTargets targets) {
        this.targets = targets;
    }

    @Nullable
    public UserData getUserData() {
        return userData;
    }

    public void setUserData(@Nullable UserData userData) {
        this.userData = userData;
    }

    @NotNull
    public Option<SizeInt> getVideoSize() {
        return videoSize;
    }

    public void setVideoSize(@NotNull Option<SizeInt> videoSize) {
        // The NotNull annotation is the only guard; doMarshal calls orNull on this field directly,
        // so it must hold an Option rather than null.
        this.videoSize = videoSize;
    }

    @NotNull
    public Option<Long> getVideoBitRate() {
        return videoBitRate;
    }

    public void setVideoBitRate(@NotNull Option<Long> videoBitRate) {
        this.videoBitRate = videoBitRate;
    }

    @NotNull
    public Option<String> getAssetType() {
        return assetType;
    }

    public void setAssetType(@NotNull Option<String> assetType) {
        this.assetType = assetType;
    }

    @NotNull
    public Option<Long> getAudioBitRate() {
        return audioBitRate;
    }

    public void setAudioBitRate(@NotNull Option<Long> audioBitRate) {
        this.audioBitRate = audioBitRate;
    }

    @NotNull
    public Option<Long> getTotalStreamBitRate() {
        return totalStreamBitRate;
    }

    public void setTotalStreamBitRate(@NotNull Option<Long> totalStreamBitRate) {
        this.totalStreamBitRate = totalStreamBitRate;
    }

    @Nullable
    public String getUserType() {
        return userType;
    }

    public void setUserType(@Nullable String userType) {
        this.userType = userType;
    }

    @Nullable
    public MaterialAlignEnum getMaterialAlignment() {
        return materialAlignment;
    }

    public void setMaterialAlignment(@Nullable MaterialAlignEnum materialAlignment) {
        this.materialAlignment = materialAlignment;
    }

    @Nullable
    public AbstractPath getMaterialAuxPath() {
        return materialAuxPath;
    }

    public void setMaterialAuxPath(@Nullable AbstractPath materialAuxPath) {
        this.materialAuxPath = materialAuxPath;
    }

    @Nullable
    public Color getMaterialBaseColor() {
        return materialBaseColor;
    }

    public void setMaterialBaseColor(@Nullable Color materialBaseColor) {
        this.materialBaseColor = materialBaseColor;
    }

    @Nullable
    public Color getMaterialColor() {
        return materialColor;
    }

    public void setMaterialColor(@Nullable Color materialColor) {
        this.materialColor = materialColor;
    }

    @Nullable
    public Double getMaterialGloss() {
        return materialGloss;
    }

    public void setMaterialGloss(@Nullable Double materialGloss) {
        this.materialGloss = materialGloss;
    }

    @Nullable
    public Double getMaterialGroutWidth() {
        return materialGroutWidth;
    }

    public void setMaterialGroutWidth(@Nullable Double materialGroutWidth) {
        this.materialGroutWidth = materialGroutWidth;
    }

    @Nullable
    public Integer getMaterialIllum() {
        return materialIllum;
    }

    public void setMaterialIllum(@Nullable Integer materialIllum) {
        this.materialIllum = materialIllum;
    }

    @Nullable
    public String getIrModifier() {
        return irModifier;
    }

    public void setIrModifier(@Nullable String irModifier) {
        this.irModifier = irModifier;
    }

    @Nullable
    public String getMaterialRenderSettings() {
        return materialRenderSettings;
    }

    public void setMaterialRenderSettings(@Nullable String materialRenderSettings) {
        this.materialRenderSettings = materialRenderSettings;
    }

    @Nullable
    public MaterialRepeatEnum getMaterialRepeat() {
        return materialRepeat;
    }

    public void setMaterialRepeat(@Nullable MaterialRepeatEnum materialRepeat) {
        this.materialRepeat = materialRepeat;
    }

    @Nullable
    public Double getMaterialRoughness() {
        return materialRoughness;
    }

    public void setMaterialRoughness(@Nullable Double materialRoughness) {
        this.materialRoughness = materialRoughness;
    }

    @Nullable
    public MaterialSharpenEnum getMaterialSharpen() {
        return materialSharpen;
    }

    public void setMaterialSharpen(@Nullable MaterialSharpenEnum materialSharpen) {
        this.materialSharpen = materialSharpen;
    }

    @Nullable
    public Size getMaterialObjectSize() {
        return materialObjectSize;
    }

    public void setMaterialObjectSize(@Nullable Size materialObjectSize) {
        this.materialObjectSize = materialObjectSize;
    }

    @Nullable
    public MaterialTypeEnum getMaterialType() {
        return materialType;
    }

    public void setMaterialType(@Nullable MaterialTypeEnum materialType) {
        this.materialType = materialType;
    }

    /**
     * Equal when every serialized property is; the bound catalog does not count.
     */
    @Override
    public boolean equals(Object obj) {
        // The identity check returns early before the long field-by-field comparison below.
        if (this == obj) {
            return true;
        }
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // plain CatalogRecord, even with identical properties.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        CatalogRecord that = (CatalogRecord) obj;
        // id, type and rootId are declared non-null and compared directly; every nullable property
        // goes through eq, and the Option properties rely on their own equals. The catalog is left
        // out on purpose, matching its transient marking.
        return id.equals(that.id) && type == that.type && rootId.equals(that.rootId) && eq(sourcePath, that.sourcePath)
               && timeStamp == that.timeStamp && virtualPath == that.virtualPath && substitute == that.substitute
               && eq(lastModified, that.lastModified) && eq(path, that.path) && eq(modifier, that.modifier) &&
               eq(postModifier, that.postModifier) && eq(expiration, that.expiration) && eq(digimarcInfo,
               that.digimarcInfo) && eq(imageSize, that.imageSize) && eq(anchor, that.anchor) && eq(maskPath,
               that.maskPath) && eq(printResolution, that.printResolution) && eq(resolution, that.resolution) &&
               eq(thumbType, that.thumbType) && eq(thumbResolution, that.thumbResolution) && eq(imageSet,
               that.imageSet) && eq(hotSpots, that.hotSpots) && eq(targets, that.targets) && eq(userData,
               that.userData) && eq(videoSize, that.videoSize) && eq(videoBitRate, that.videoBitRate) &&
               eq(assetType, that.assetType) && eq(audioBitRate, that.audioBitRate) && eq(totalStreamBitRate,
               that.totalStreamBitRate) && eq(userType, that.userType) && eq(materialAlignment,
               that.materialAlignment) && eq(materialAuxPath, that.materialAuxPath) && eq(materialBaseColor,
               that.materialBaseColor) && eq(materialColor, that.materialColor) && eq(materialGloss,
               that.materialGloss) && eq(materialGroutWidth, that.materialGroutWidth) && eq(materialIllum,
               that.materialIllum) && eq(irModifier, that.irModifier) && eq(materialRenderSettings,
               that.materialRenderSettings) && eq(materialRepeat, that.materialRepeat) && eq(materialRoughness,
               that.materialRoughness) && eq(materialSharpen, that.materialSharpen) && eq(materialObjectSize,
               that.materialObjectSize) && eq(materialType, that.materialType);
    }

    @Override
    public int hashCode() {
        // Uses only id and type, which equal records always share, so the hash stays consistent
        // with equals. For example, two records with id "a" and type IS but different paths are
        // unequal yet hash alike.
        return 31 * id.hashCode() + type.hashCode();
    }

    @Override
    public String toString() {
        // For root id "r" and id "x" this prints CatalogRecord{'r', T:'x'}, where T is the type's
        // toString, so the full catalog key is readable in logs.
        return "CatalogRecord{'" + rootId + "', " + type + ":'" + id + "'}";
    }

    /**
     * Null equals only null; otherwise the left value's equals decides, which covers every
     * nullable field and each Option field.
     */
    private static boolean eq(@Nullable Object a, @Nullable Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * The wire form of a record (the catalog lookup service hands records on as builders). The
     * options are plain values here (null: none); hasHotSpots is false for a record whose hot spots
     * are null.
     */
    @XmlType(name = "catalogRecord")
    public static class Builder implements Factory<CatalogRecord> {
        @NotNull
        public String id = "";
        @NotNull
        public ObjectTypeEnum type = ObjectTypeEnum.IS;
        @NotNull
        public String rootId = "";
        @Nullable
        public String sourcePath;
        public long timeStamp = -1L;
        public boolean virtualPath;
        public boolean substitute;
        @Nullable
        public Long lastModified;
        @Nullable
        public AbstractPath path;
        @Nullable
        public String modifier;
        @Nullable
        public String postModifier;
        @Nullable
        public Long expiration;
        @Nullable
        public DigimarcInfo digimarcInfo;
        @Nullable
        public Size imageSize;
        @Nullable
        public Location anchor;
        @Nullable
        public AbstractPath maskPath;
        @Nullable
        public Double printResolution;
        @Nullable
        public Double resolution;
        @Nullable
        public ThumbTypeEnum thumbType;
        @Nullable
        public Double thumbResolution;
        @Nullable
        public ImageSet imageSet;
        /**
         * Never null in the wire form, so the XML always holds a list; whether the record itself
         * had hot spots is carried separately by hasHotSpots.
         */
        @NotNull
        public List<HotSpot> hotSpots = CollectionUtil.list();
        /**
         * False means the record's hot spots were null; getProduct then returns null even if the
         * list above holds entries.
         */
        public boolean hasHotSpots;
        @Nullable
        public ZoomTargets targets;
        @Nullable
        public UserData userData;
        /**
         * The Option-valued properties of the record appear here as plain nullable values, filled
         * by orNull in doMarshal.
         */
        @Nullable
        public SizeInt videoSize;
        @Nullable
        public Long videoBitRate;
        @Nullable
        public String assetType;
        @Nullable
        public Long audioBitRate;
        @Nullable
        public Long totalStreamBitRate;
        @Nullable
        public String userType;
        @Nullable
        public MaterialAlignEnum materialAlignment;
        @Nullable
        public AbstractPath materialAuxPath;
        @Nullable
        public Color materialBaseColor;
        @Nullable
        public Color materialColor;
        @Nullable
        public Double materialGloss;
        @Nullable
        public Double materialGroutWidth;
        @Nullable
        public Integer materialIllum;
        @Nullable
        public String irModifier;
        @Nullable
        public String materialRenderSettings;
        @Nullable
        public MaterialRepeatEnum materialRepeat;
        @Nullable
        public Double materialRoughness;
        @Nullable
        public MaterialSharpenEnum materialSharpen;
        @Nullable
        public Size materialObjectSize;
        @Nullable
        public MaterialTypeEnum materialType;

        @Override
        @NotNull
        public CatalogRecord getProduct() {
            // Starts from the no-argument constructor, so the product has no catalog bound and
            // keeps the root id carried on the wire.
            final CatalogRecord result = new CatalogRecord();
            result.id = id;
            result.type = type;
            result.rootId = rootId;
            result.sourcePath = sourcePath;
            result.timeStamp = timeStamp;
            result.virtualPath = virtualPath;
            result.substitute = substitute;
            result.lastModified = lastModified;
            result.path = path;
            result.modifier = modifier;
            result.postModifier = postModifier;
            result.expiration = expiration;
            result.digimarcInfo = digimarcInfo;
            result.imageSize = imageSize;
            result.anchor = anchor;
            result.maskPath = maskPath;
            result.printResolution = printResolution;
            result.resolution = resolution;
            result.thumbType = thumbType;
            result.thumbResolution = thumbResolution;
            result.imageSet = imageSet;
            // The flag decides between null and the list. For example, hasHotSpots false with two
            // listed spots yields null, while true with an empty list yields an empty list.
            result.hotSpots = hasHotSpots ? hotSpots : null;
            result.targets = targets;
            result.userData = userData;
            // Each plain value is wrapped back into an Option here, reversing the orNull calls
            // made in doMarshal.
            result.videoSize = Option.some(videoSize);
            result.videoBitRate = Option.some(videoBitRate);
            result.assetType = Option.some(assetType);
            result.audioBitRate = Option.some(audioBitRate);
            result.totalStreamBitRate = Option.some(totalStreamBitRate);
            result.userType = userType;
            result.materialAlignment = materialAlignment;
            result.materialAuxPath = materialAuxPath;
            result.materialBaseColor = materialBaseColor;
            result.materialColor = materialColor;
            result.materialGloss = materialGloss;
            result.materialGroutWidth = materialGroutWidth;
            result.materialIllum = materialIllum;
            result.irModifier = irModifier;
            result.materialRenderSettings = materialRenderSettings;
            result.materialRepeat = materialRepeat;
            result.materialRoughness = materialRoughness;
            result.materialSharpen = materialSharpen;
            result.materialObjectSize = materialObjectSize;
            result.materialType = materialType;
            return result;
        }
    }

    /**
     * Registered on CatalogRecord through XmlJavaTypeAdapter, so JAXB writes a record as a Builder
     * and reads a Builder back into a record through the two methods below.
     */
    public static class Adapter extends NullSafeXmlAdapter<Builder, CatalogRecord> {
        public Adapter() {
            super(Builder.class, CatalogRecord.class);
        }

        @Override
        @NotNull
        protected Builder doMarshal(@NotNull CatalogRecord v) {
            // Copies every serialized property field by field and leaves the bound catalog behind,
            // matching what equals compares.
            final Builder result = new Builder();
            result.id = v.id;
            result.type = v.type;
            result.rootId = v.rootId;
            result.sourcePath = v.sourcePath;
            result.timeStamp = v.timeStamp;
            result.virtualPath = v.virtualPath;
            result.substitute = v.substitute;
            result.lastModified = v.lastModified;
            result.path = v.path;
            result.modifier = v.modifier;
            result.postModifier = v.postModifier;
            result.expiration = v.expiration;
            result.digimarcInfo = v.digimarcInfo;
            result.imageSize = v.imageSize;
            result.anchor = v.anchor;
            result.maskPath = v.maskPath;
            result.printResolution = v.printResolution;
            result.resolution = v.resolution;
            result.thumbType = v.thumbType;
            result.thumbResolution = v.thumbResolution;
            result.imageSet = v.imageSet;
            // The flag is set before the list is replaced by an empty one, so a null list can
            // still be told apart from an empty one when reading back.
            result.hasHotSpots = v.hotSpots != null;
            result.hotSpots = v.hotSpots != null ? v.hotSpots : CollectionUtil.<HotSpot>list();
            result.targets = v.targets;
            result.userData = v.userData;
            // orNull unwraps each Option into the Builder's plain nullable field; getProduct wraps
            // it again with Option.some.
            result.videoSize = v.videoSize.orNull();
            result.videoBitRate = v.videoBitRate.orNull();
            result.assetType = v.assetType.orNull();
            result.audioBitRate = v.audioBitRate.orNull();
            result.totalStreamBitRate = v.totalStreamBitRate.orNull();
            result.userType = v.userType;
            result.materialAlignment = v.materialAlignment;
            result.materialAuxPath = v.materialAuxPath;
            result.materialBaseColor = v.materialBaseColor;
            result.materialColor = v.materialColor;
            result.materialGloss = v.materialGloss;
            result.materialGroutWidth = v.materialGroutWidth;
            result.materialIllum = v.materialIllum;
            result.irModifier = v.irModifier;
            result.materialRenderSettings = v.materialRenderSettings;
            result.materialRepeat = v.materialRepeat;
            result.materialRoughness = v.materialRoughness;
            result.materialSharpen = v.materialSharpen;
            result.materialObjectSize = v.materialObjectSize;
            result.materialType = v.materialType;
            return result;
        }

        @Override
        @NotNull
        protected CatalogRecord doUnmarshal(@NotNull Builder v) {
            // All reconstruction goes through getProduct, so the hot spot and Option handling
            // lives in one place.
            return v.getProduct();
        }
    }
}
