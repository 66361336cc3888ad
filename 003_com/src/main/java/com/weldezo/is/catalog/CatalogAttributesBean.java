/*
 * Holds one catalog's configuration as a mutable bean: mostly nullable attribute fields, several
 * maps and lists, a few Option-valued settings, and the catalog's records keyed by id. A bean is
 * built in one of three ways: the package-private constructor copies a CatalogAttributesBuilder's
 * fields, the rootId constructor plus setters fills it field by field, or the protected
 * no-argument constructor leaves every field at its initializer. Records added through setRecord
 * or the list form of setRecords are bound back to this bean with setCatalog, and getRecord finds
 * them again with a key built from a type prefix, a colon and the name. equals hands the work to
 * diffs, which checks the properties in a fixed order and stops at the first one that
 * ObjectUtil.propDiff rejects. hashCode combines most of the same fields with the usual
 * multiply-by-31 scheme, and assignIrSpecificAttributes overwrites only the IR group of fields
 * from another CatalogAttributes.
 */
package com.weldezo.is.catalog;

import com.weldezo.is.catalog.client.CatalogUtil;
import com.weldezo.is.catalog.fid.SourceSpec;
import com.weldezo.is.catalog.service.schema.FontSpec;
import com.weldezo.is.catalog.util.IPAddressFilter;
import com.weldezo.is.catalog.util.ObjectTypeEnum;
import com.weldezo.is.catalog.util.localization.LocaleMap;
import com.weldezo.is.provider.ErrorDetailEnum;
import com.weldezo.is.provider.FmtSpec;
import com.weldezo.is.provider.JpegQualitySpec;
import com.weldezo.is.provider.ThumbTypeEnum;
import com.weldezo.is.provider.ruleset.Rule;
import com.weldezo.is.sleng.Color;
import com.weldezo.is.sleng.ColorSpaceEnum;
import com.weldezo.is.sleng.DefaultImageModeSpec;
import com.weldezo.is.sleng.DigimarcId;
import com.weldezo.is.sleng.DigimarcInfo;
import com.weldezo.is.sleng.FontId;
import com.weldezo.is.sleng.IccProfile;
import com.weldezo.is.sleng.ImageEncodingEnum;
import com.weldezo.is.sleng.RenderIntentEnum;
import com.weldezo.is.sleng.ResModeSpec;
import com.weldezo.is.sleng.ScaleModeSpec;
import com.weldezo.is.sleng.ir.MaterialSharpenEnum;
import com.weldezo.is.sleng.ir.ObjectSelFailEnum;
import com.weldezo.is.util.AbstractPath;
import com.weldezo.is.util.ObjectUtil;
import com.weldezo.is.util.Size;
import com.weldezo.is.util.callbacks.Option;
import com.weldezo.is.util.callbacks.Predicate;
import com.weldezo.is.util.callbacks.Tuple3;
import com.weldezo.is.util.collections.CollectionUtil;
import com.weldezo.is.util.collections.InvertibleEnumSet;

import java.io.File;
import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A default implementation of <code>CatalogAttributes</code> interface.
 */
public class CatalogAttributesBean implements CatalogAttributes, Serializable {
    /**
     * Most attributes below are boxed or otherwise nullable, so null stays distinct from every
     * real value; this class stores and returns null exactly as given and never puts a default in
     * its place.
     */
    @Nullable
    private Boolean allowDirectUrls;
    @Nullable
    private Boolean remoteImageValidation;
    @Nullable
    private Color bgColor;
    @Nullable
    private Boolean catalogBasedValidation;
    /**
     * Primitive long that starts at 0. The builder constructor copies it, but diffs and hashCode
     * both leave it out, so two beans that differ only here compare equal.
     */
    private long compileTimeStamp;
    /**
     * -1 marks a bean with no database id, and isBound tests exactly that value. The builder
     * constructor never assigns this field, so a bean made from a builder stays unbound until
     * setDbId is called. diffs checks it first, and hashCode adds it as a raw int.
     */
    private int dbId = -1;
    @Nullable
    private Long defaultExpiration;
    @Nullable
    private String defaultExt;
    @Nullable
    private String defaultFont;
    @Nullable
    private String defaultImage;
    @Nullable
    private DefaultImageModeSpec defaultImageMode;
    @Nullable
    private String defaultLocale;
    @Nullable
    private Size defaultPix;
    /**
     * Both profile maps start as maps from CollectionUtil.enumMap keyed by ColorSpaceEnum. Their
     * setters replace the whole map object rather than merging into it, and their getters return
     * the field itself, so a caller who edits the returned map changes this bean's state directly.
     */
    @NotNull private Map<ColorSpaceEnum, String> defaultProfiles = CollectionUtil.enumMap(ColorSpaceEnum.class);
    @NotNull private Map<ColorSpaceEnum, String> defaultSourceProfiles = CollectionUtil.enumMap(ColorSpaceEnum.class);
    @Nullable
    private Size defaultThumbPix;
    @Nullable
    private DigimarcId digimarcId;
    @Nullable
    private DigimarcInfo digimarcInfo;
    @Nullable
    private ErrorDetailEnum errorDetail;
    @Nullable
    private String errorImage;
    @Nullable
    private Long expiration;
    /**
     * Must stay non-null: hashCode calls fonts.hashCode() with no null check, so a null here would
     * make hashCode throw NullPointerException.
     */
    @NotNull
    private Map<FontId, FontSpec> fonts = CollectionUtil.hashMap();
    @Nullable
    private Boolean fullMatch;
    @Nullable
    private Boolean iccBlackPointCompensation;
    @Nullable
    private Boolean iccDither;
    @Nullable
    private Boolean ignoreLeadingAndTrailingParagraphs;
    @Nullable
    private Boolean isTrial;
    @Nullable
    private JpegQualitySpec jpegQuality;
    @Nullable
    private Long lastModified;
    /**
     * localeMap and localeStrMap are separate fields with separate setters. Both take part in
     * diffs and hashCode, so setting one never affects the other.
     */
    @Nullable
    private LocaleMap localeMap;
    @Nullable
    private LocaleMap localeStrMap;
    /**
     * Holds the entries that getMacro reads. getMacro returns null for a name with no entry, so
     * callers have to handle the missing case themselves.
     */
    @NotNull
    private Map<String, String> macros = CollectionUtil.hashMap();
    @Nullable
    private Size maxPix;
    @Nullable
    private Long nonImgExpiration;
    @Nullable
    private Double printResolution;
    /**
     * getProfile reads this map by name and returns null for an unknown name. Like the other
     * NotNull maps, hashCode dereferences it directly.
     */
    @NotNull
    private Map<String, IccProfile> profiles = CollectionUtil.hashMap();
    @Nullable
    private String publishInfo;
    /**
     * Starts as Collections.emptyList(), which cannot be modified, so callers must not try to add
     * to the initial value. setRecordSources replaces the list, and the field is left out of both
     * diffs and hashCode.
     */
    @NotNull
    private List<SourceSpec> recordSources = Collections.emptyList();
    /**
     * Keyed by each record's getId(). The map is not compared in diffs and not hashed, so two
     * beans that hold different records can still be equal.
     */
    @NotNull
    private Map<String, CatalogRecord> records = CollectionUtil.hashMap();
    @Nullable
    private RenderIntentEnum renderIntent;
    @Nullable
    private ResModeSpec resamplingMode;
    @Nullable
    private Double resamplingPrefilter;
    @Nullable
    private Double resolution;
    /**
     * Empty string until a constructor or setRootId supplies one. toString prints only this value,
     * and diffs and hashCode both include it.
     */
    @NotNull
    private String rootId = "";
    /**
     * rootPath, staticContentRootPath and irRootPath all default to AbstractPath.CURRENT_DIR.
     * Because they are NotNull, hashCode reads them without a check.
     */
    @NotNull
    private AbstractPath rootPath = AbstractPath.CURRENT_DIR;
    @Nullable
    private String rootUrl;
    /**
     * A mutable list from CollectionUtil.arrayListOf. getRules returns this same list and setRules
     * swaps in the caller's list object.
     */
    @NotNull
    private List<Rule> rules = CollectionUtil.arrayListOf();
    @Nullable
    private String savePath;
    @Nullable
    private ScaleModeSpec scaleMode;
    /**
     * sourceFile and sourceTimeStamp are copied from the builder and have accessors, but diffs and
     * hashCode both ignore them.
     */
    @Nullable
    private File sourceFile;
    @Nullable
    private Long sourceTimeStamp;
    @NotNull
    private AbstractPath staticContentRootPath = AbstractPath.CURRENT_DIR;
    @Nullable
    private Boolean synthesizeFontStyles;
    @Nullable
    private Color thumbBgColor;
    @Nullable
    private Double thumbHalign;
    @Nullable
    private Double thumbResolution;
    @Nullable
    private ThumbTypeEnum thumbType;
    @Nullable
    private Double thumbValign;
    /**
     * May be null. setTrustedDomains passes any non-null list through
     * CollectionUtil.unmodifiableCopy before storing it, while the builder constructor assigns the
     * builder's list directly.
     */
    @Nullable
    private List<String> trustedDomains;
    @Nullable
    private Boolean useLastModified;
    @Nullable
    private Boolean useRequestLock;
    @Nullable
    private Boolean useRequestObfuscation;
    @Nullable
    private String watermark;
    @Nullable
    private Long maxFXGBitmapPix;
    /**
     * Unlike the other collection fields, this list goes through CollectionUtil.copy both in its
     * setter and in its getter, and null is kept as null in both directions.
     */
    @Nullable
    private List<IPAddressFilter> clientAddressFilter;

    /**
     * The fields from here through irVignettePath form the IR group that
     * assignIrSpecificAttributes overwrites together from another CatalogAttributes.
     */
    @Nullable
    private Boolean irUseCatalogService;
    @NotNull
    private Map<String, String> irMacros = CollectionUtil.hashMap();
    @Nullable
    private FmtSpec format;
    @Nullable
    private String materialClass;
    @Nullable
    private Integer materialIllum;
    @Nullable
    private Double materialResolution;
    @Nullable
    private String materialRenderSettings;
    @Nullable
    private MaterialSharpenEnum materialSharpen;
    @Nullable
    private ObjectSelFailEnum onFailObj;
    @Nullable
    private ObjectSelFailEnum onFailSel;
    @Nullable
    private Boolean sharpen;
    @Nullable
    private Boolean showOverlapObjs;
    @Nullable
    private ImageEncodingEnum tiffEncoding;
    @Nullable
    private ResModeSpec irResamplingMode;
    @Nullable
    private String irErrorImage;
    /**
     * NotNull with a CURRENT_DIR default, unlike irIccProfilePath and irVignettePath, which may be
     * null. hashCode reads it without a check.
     */
    @NotNull
    private AbstractPath irRootPath = AbstractPath.CURRENT_DIR;
    @Nullable
    private AbstractPath irIccProfilePath;
    @Nullable
    private AbstractPath irVignettePath;
    /**
     * The Option-valued settings start as Option.none() rather than null. hashCode calls hashCode
     * on each of them directly, so they must never be set to null.
     */
    @NotNull
    private Option<String> httpFlashStreamingContext = Option.none();
    @NotNull
    private Option<String> httpAppleStreamingContext = Option.none();
    @NotNull
    private Option<String> rtmpStreamingContext = Option.none();
    @NotNull
    private Option<InvertibleEnumSet<ObjectTypeEnum>> allowDirectAccess = Option.none();
    @NotNull
    private Option<Boolean> applyEffectMask = Option.none();
    /**
     * Starts as Option.none(). The builder constructor does not copy it, and it is not part of
     * diffs or hashCode.
     */
    @NotNull
    private Option<String> globalLocale = Option.none();
    
    /**
     * Primitive flags: useDatabase defaults to false and autosyncEnabled to true. diffs compares
     * both, but hashCode mixes in only useDatabase.
     */
    private boolean useDatabase;
    private boolean autosyncEnabled = true;

    /**
     * Protected default constructor
     * Normally, this method is used only for reflection.
     */
    protected CatalogAttributesBean() {
    }

    /**
     * Package-private constructor, allows <tt>CatalogAttributesBuilder</tt> to access (copy) private attributes of
     * <tt>CatalogAttributesBean</tt> without needing to create accessors for all attributes.
     *
     * @param src CatalogAttributesBuilder to copy attributes from
     */
    /* package */ CatalogAttributesBean(@NotNull CatalogAttributesBuilder src) {
        // Copies each field by plain assignment, so maps, lists and other objects are shared with
        // the builder rather than duplicated. dbId and globalLocale are not assigned here and keep
        // their initializer values of -1 and Option.none().
        allowDirectUrls = src.allowDirectUrls;
        remoteImageValidation = src.remoteImageValidation;
        bgColor = src.bgColor;
        catalogBasedValidation = src.catalogBasedValidation;
        compileTimeStamp = src.compileTimeStamp;
        defaultExpiration = src.defaultExpiration;
        defaultExt = src.defaultExt;
        defaultFont = src.defaultFont;
        defaultImage = src.defaultImage;
        defaultImageMode = src.defaultImageMode;
        defaultLocale = src.defaultLocale;
        defaultPix = src.defaultPix;
        // The bean now holds the same map object the builder held, so a later edit made through
        // either reference is visible through the other.
        defaultProfiles = src.defaultProfiles;
        defaultSourceProfiles = src.defaultSourceProfiles;
        defaultThumbPix = src.defaultThumbPix;
        digimarcId = src.digimarcId;
        digimarcInfo = src.digimarcInfo;
        errorDetail = src.errorDetail;
        errorImage = src.errorImage;
        expiration = src.expiration;
        fonts = src.fonts;
        fullMatch = src.fullMatch;
        iccBlackPointCompensation = src.iccBlackPointCompensation;
        iccDither = src.iccDither;
        ignoreLeadingAndTrailingParagraphs = src.ignoreLeadingAndTrailingParagraphs;
        isTrial = src.isTrial;
        jpegQuality = src.jpegQuality;
        lastModified = src.lastModified;
        localeMap = src.localeMap;
        localeStrMap = src.localeStrMap;
        macros = src.macros;
        maxPix = src.maxPix;
        nonImgExpiration = src.nonImgExpiration;
        printResolution = src.printResolution;
        profiles = src.profiles;
        publishInfo = src.publishInfo;
        recordSources = src.recordSources;
        // The records map is taken over as-is. Records inside it are not passed through setCatalog
        // here, unlike the records added by setRecord.
        records = src.records;
        renderIntent = src.renderIntent;
        resamplingMode = src.resamplingMode;
        resamplingPrefilter = src.resamplingPrefilter;
        resolution = src.resolution;
        rootId = src.rootId;
        rootPath = src.rootPath;
        rootUrl = src.rootUrl;
        rules = src.rules;
        savePath = src.savePath;
        scaleMode = src.scaleMode;
        sourceFile = src.sourceFile;
        sourceTimeStamp = src.sourceTimeStamp;
        staticContentRootPath = src.staticContentRootPath;
        synthesizeFontStyles = src.synthesizeFontStyles;
        thumbBgColor = src.thumbBgColor;
        thumbHalign = src.thumbHalign;
        thumbResolution = src.thumbResolution;
        thumbType = src.thumbType;
        thumbValign = src.thumbValign;
        // Assigned directly, without the unmodifiableCopy that setTrustedDomains applies.
        trustedDomains = src.trustedDomains;
        useLastModified = src.useLastModified;
        useRequestLock = src.useRequestLock;
        useRequestObfuscation = src.useRequestObfuscation;
        watermark = src.watermark;
        maxFXGBitmapPix = src.maxFXGBitmapPix;
        // Assigned directly, without the CollectionUtil.copy that setClientAddressFilter applies.
        clientAddressFilter = src.clientAddressFilter;
        irUseCatalogService = src.irUseCatalogService;
        irMacros = src.irMacros;
        format = src.format;
        materialClass = src.materialClass;
        materialIllum = src.materialIllum;
        materialResolution = src.materialResolution;
        materialRenderSettings = src.materialRenderSettings;
        materialSharpen = src.materialSharpen;
        onFailObj = src.onFailObj;
        onFailSel = src.onFailSel;
        sharpen = src.sharpen;
        showOverlapObjs = src.showOverlapObjs;
        tiffEncoding = src.tiffEncoding;
        irResamplingMode = src.irResamplingMode;
        irErrorImage = src.irErrorImage;
        irRootPath = src.irRootPath;
        irIccProfilePath = src.irIccProfilePath;
        irVignettePath = src.irVignettePath;
        // Primitive flags copied by value, so changing them later on the builder has no effect on
        // this bean.
        useDatabase = src.useDatabase;
        autosyncEnabled = src.autosyncEnabled;
        // The builder's raw values are wrapped with Option.some here, unlike the Option.none()
        // default that the other constructors leave in place.
        httpFlashStreamingContext=Option.some(src.httpFlashStreamingContext);
        httpAppleStreamingContext=Option.some(src.httpAppleStreamingContext);
        rtmpStreamingContext=Option.some(src.rtmpStreamingContext);
        allowDirectAccess = Option.some(src.allowDirectAccess);
        applyEffectMask = Option.some(src.applyEffectMask);
    }

    /**
     * Only rootId is set; every other field keeps its initializer, including dbId -1, empty maps,
     * CURRENT_DIR paths and Option.none().
     */
    public CatalogAttributesBean(@NotNull String rootId) {
        this.rootId = rootId;
    }

    // ---- Attributes accessors ----

    @Override
    public boolean getAutosyncEnabled(){return autosyncEnabled;}
    
    /**
     * Also changes equality, because diffs compares autosyncEnabled even though hashCode ignores
     * it.
     */
    public void setAutosyncEnabled(boolean autosyncEnabled){this.autosyncEnabled = autosyncEnabled;}
    
    @Override
    public boolean getUseDatabase(){ return useDatabase; }

    /**
     * Changes both equality and the hash, since diffs compares useDatabase and hashCode mixes it
     * in.
     */
    public void setUseDatabase(boolean useDatabase){ this.useDatabase = useDatabase; }
    
    @Override
    @Nullable
    public Boolean getAllowDirectUrls() {
        return allowDirectUrls;
    }

    public void setAllowDirectUrls(@Nullable Boolean allowDirectUrls) {
        this.allowDirectUrls = allowDirectUrls;
    }

    @Override
    @Nullable
    public Boolean getRemoteImageValidation() {
        return remoteImageValidation;
    }

    public void setRemoteImageValidation(@Nullable Boolean remoteImageValidation) {
        this.remoteImageValidation = remoteImageValidation;
    }

    @Override
    @Nullable
    public Color getBgColor() {
        return bgColor;
    }

    public void setBgColor(@Nullable Color bgColor) {
        this.bgColor = bgColor;
    }

    @Override
    @Nullable
    public Boolean getCatalogBasedValidation() {
        return catalogBasedValidation;
    }

    public void setCatalogBasedValidation(@Nullable Boolean catalogBasedValidation) {
        this.catalogBasedValidation = catalogBasedValidation;
    }

    @Override
    public long getCompileTimeStamp() {
        return compileTimeStamp;
    }

    public void setCompileTimeStamp(long compileTime) {
        this.compileTimeStamp = compileTime;
    }

    /**
     * Returns -1 until setDbId is called; see isBound.
     */
    public int getDbId() {
        return dbId;
    }

    /**
     * Any int is accepted, but passing -1 makes isBound report false again.
     */
    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    @Override
    @Nullable
    public Long getDefaultExpiration() {
        return defaultExpiration;
    }

    public void setDefaultExpiration(@Nullable Long defaultExpiration) {
        this.defaultExpiration = defaultExpiration;
    }

    @Override
    @Nullable
    public String getDefaultExt() {
        return defaultExt;
    }

    public void setDefaultExt(@Nullable String defaultExt) {
        this.defaultExt = defaultExt;
    }

    @Override
    @Nullable
    public String getDefaultFont() {
        return defaultFont;
    }

    public void setDefaultFont(@Nullable String defaultFont) {
        this.defaultFont = defaultFont;
    }

    @Override
    @Nullable
    public String getDefaultImage() {
        return defaultImage;
    }

    public void setDefaultImage(@Nullable String defaultImage) {
        this.defaultImage = defaultImage;
    }

    @Override
    @Nullable
    public DefaultImageModeSpec getDefaultImageMode() {
        return defaultImageMode;
    }

    public void setDefaultImageMode(@Nullable DefaultImageModeSpec defaultImageMode) {
        this.defaultImageMode = defaultImageMode;
    }

    @Override
    @Nullable
    public String getDefaultLocale() {
        return defaultLocale;
    }

    public void setDefaultLocale(@Nullable String defaultLocale) {
        this.defaultLocale = defaultLocale;
    }

    @Override
    @Nullable
    public Size getDefaultPix() {
        return defaultPix;
    }

    public void setDefaultPix(@Nullable Size defaultPix) {
        this.defaultPix = defaultPix;
    }

    @Override
    @NotNull
    public Map<ColorSpaceEnum, String> getDefaultProfiles() {
        return defaultProfiles;
    }

    /**
     * Replaces the map object itself. The argument must be non-null because hashCode dereferences
     * it.
     */
    public void setDefaultProfiles(@NotNull Map<ColorSpaceEnum, String> defaultProfiles) {
        this.defaultProfiles = defaultProfiles;
    }

    @Override
    @NotNull
    public Map<ColorSpaceEnum, String> getDefaultSourceProfiles() {
        return defaultSourceProfiles;
    }

    public void setDefaultSourceProfiles(@NotNull Map<ColorSpaceEnum, String> defaultSourceProfiles) {
        this.defaultSourceProfiles = defaultSourceProfiles;
    }

    @Override
    @Nullable
    public Size getDefaultThumbPix() {
        return defaultThumbPix;
    }

    public void setDefaultThumbPix(@Nullable Size defaultThumbPix) {
        this.defaultThumbPix = defaultThumbPix;
    }

    @Override
    @Nullable
    public DigimarcId getDigimarcId() {
        return digimarcId;
    }

    public void setDigimarcId(@Nullable DigimarcId digimarcId) {
        this.digimarcId = digimarcId;
    }

    @Override
    @Nullable
    public DigimarcInfo getDigimarcInfo() {
        return digimarcInfo;
    }

    public void setDigimarcInfo(@Nullable DigimarcInfo digimarcInfo) {
        this.digimarcInfo = digimarcInfo;
    }

    @Override
    @Nullable
    public ErrorDetailEnum getErrorDetail() {
        return errorDetail;
    }

    public void setErrorDetail(@Nullable ErrorDetailEnum errorDetail) {
        this.errorDetail = errorDetail;
    }

    @Override
    @Nullable
    public String getErrorImage() {
        return errorImage;
    }

    public void setErrorImage(@Nullable String errorImage) {
        this.errorImage = errorImage;
    }

    @Override
    @Nullable
    public Long getExpiration() {
        return expiration;
    }

    /**
     * The assert runs only when assertions are enabled. With them on, null, -1 and 0 pass, while
     * -2 throws AssertionError with the value as its message. With them off, any Long is stored.
     */
    public void setExpiration(@Nullable Long expiration) {
        assert expiration == null || expiration >= -1 : expiration;
        this.expiration = expiration;
    }

    @Override
    @NotNull
    public Map<FontId, FontSpec> getFonts() {
        return fonts;
    }

    /**
     * The argument must be non-null; hashCode calls fonts.hashCode() without a check.
     */
    public void setFonts(@NotNull Map<FontId, FontSpec> fonts) {
        this.fonts = fonts;
    }

    @Override
    @Nullable
    public Boolean getFullMatch() {
        return fullMatch;
    }

    public void setFullMatch(@Nullable Boolean fullMatch) {
        this.fullMatch = fullMatch;
    }

    @Override
    @Nullable
    public Boolean getIccBlackPointCompensation() {
        return iccBlackPointCompensation;
    }

    public void setIccBlackPointCompensation(@Nullable Boolean iccBlackPointCompensation) {
        this.iccBlackPointCompensation = iccBlackPointCompensation;
    }

    @Override
    @Nullable
    public Boolean getIccDither() {
        return iccDither;
    }

    public void setIccDither(@Nullable Boolean iccDither) {
        this.iccDither = iccDither;
    }

    @Override
    @Nullable
    public Boolean getIgnoreLeadingAndTrailingParagraphs() {
        return ignoreLeadingAndTrailingParagraphs;
    }

    public void setIgnoreLeadingAndTrailingParagraphs(@Nullable Boolean ignoreLeadingAndTrailingParagraphs) {
        this.ignoreLeadingAndTrailingParagraphs = ignoreLeadingAndTrailingParagraphs;
    }

    @Override
    @Nullable
    public Boolean getIsTrial() {
        return isTrial;
    }

    public void setIsTrial(@Nullable Boolean isTrial) {
        this.isTrial = isTrial;
    }

    @Override
    @Nullable
    public JpegQualitySpec getJpegQuality() {
        return jpegQuality;
    }

    public void setJpegQuality(@Nullable JpegQualitySpec jpegQuality) {
        this.jpegQuality = jpegQuality;
    }

    @Override
    @Nullable
    public Long getLastModified() {
        return lastModified;
    }

    public void setLastModified(@Nullable Long lastModified) {
        this.lastModified = lastModified;
    }

    @Override
    @Nullable
    public LocaleMap getLocaleMap() {
        return localeMap;
    }

    public void setLocaleMap(@Nullable LocaleMap localeMap) {
        this.localeMap = localeMap;
    }

    @Override
    public @Nullable LocaleMap getLocaleStrMap() {
        return localeStrMap;
    }

    /**
     * The parameter is named localeMap but the value goes into localeStrMap; localeMap is left
     * untouched.
     */
    public void setLocaleStrMap(@Nullable LocaleMap localeMap) {
        this.localeStrMap = localeMap;
    }

    @Override
    @NotNull
    public Map<String, String> getMacros() {
        return macros;
    }

    /**
     * Replaces the map that getMacro reads, so lookups immediately see the new entries.
     */
    public void setMacros(@NotNull Map<String, String> macros) {
        this.macros = macros;
    }

    @Override
    @Nullable
    public Size getMaxPix() {
        return maxPix;
    }

    public void setMaxPix(@Nullable Size maxPix) {
        this.maxPix = maxPix;
    }

    @Override
    @Nullable
    public Long getNonImgExpiration() {
        return nonImgExpiration;
    }

    public void setNonImgExpiration(@Nullable Long nonImgExpiration) {
        this.nonImgExpiration = nonImgExpiration;
    }

    @Override
    @Nullable
    public Double getPrintResolution() {
        return printResolution;
    }

    public void setPrintResolution(@Nullable Double printResolution) {
        this.printResolution = printResolution;
    }

    @Override
    @NotNull
    public Map<String, IccProfile> getProfiles() {
        return profiles;
    }

    /**
     * Replaces the map that getProfile reads.
     */
    public void setProfiles(@NotNull Map<String, IccProfile> profiles) {
        this.profiles = profiles;
    }

    @Override
    @Nullable
    public String getPublishInfo() {
        return publishInfo;
    }

    public void setPublishInfo(@Nullable String publishInfo) {
        this.publishInfo = publishInfo;
    }

    /**
     * Returns the stored list as-is. After the list has gone through setRecordSources, it is
     * whatever CollectionUtil.unmodifiableCopy produced.
     */
    @NotNull
    public List<SourceSpec> getRecordSources() {
        return recordSources;
    }

    /**
     * Returns the live map. A record put into it directly is not bound to this bean, because
     * setCatalog is called only in setRecord and the list form of setRecords.
     */
    @Override
    @NotNull
    public Map<String, CatalogRecord> getRecords() {
        return records;
    }

    /**
     * Replaces the whole map with the caller's object and leaves the records' catalog binding
     * unchanged. The list overload below instead adds to the existing map and binds each record.
     */
    @Override
    public void setRecords(@NotNull Map<String, CatalogRecord> records) {
        this.records = records;
    }

    @Override
    @Nullable
    public RenderIntentEnum getRenderIntent() {
        return renderIntent;
    }

    public void setRenderIntent(@Nullable RenderIntentEnum renderIntent) {
        this.renderIntent = renderIntent;
    }

    @Override
    @Nullable
    public ResModeSpec getResamplingMode() {
        return resamplingMode;
    }

    public void setResamplingMode(@Nullable ResModeSpec resamplingMode) {
        this.resamplingMode = resamplingMode;
    }

    @Override
    @Nullable
    public Double getResamplingPrefilter() {
        return resamplingPrefilter;
    }

    public void setResamplingPrefilter(@Nullable Double resamplingPrefilter) {
        this.resamplingPrefilter = resamplingPrefilter;
    }

    @Override
    @Nullable
    public Double getResolution() {
        return resolution;
    }

    public void setResolution(@Nullable Double resolution) {
        this.resolution = resolution;
    }

    @Override
    @NotNull
    public String getRootId() {
        return rootId;
    }

    /**
     * The argument must be non-null: hashCode calls rootId.hashCode() without a check.
     */
    public void setRootId(@NotNull String rootId) {
        this.rootId = rootId;
    }

    @Override
    @NotNull
    public AbstractPath getRootPath() {
        return rootPath;
    }

    public void setRootPath(@NotNull AbstractPath rootPath) {
        this.rootPath = rootPath;
    }

    @Override
    @Nullable
    public String getRootUrl() {
        return this.rootUrl;
    }

    public void setRootUrl(@Nullable String rootUrl) {
        this.rootUrl = rootUrl;
    }

    @Override
    @NotNull
    public List<Rule> getRules() {
        return rules;
    }

    /**
     * Stores the caller's list object, so later edits to that list show up in getRules, diffs and
     * hashCode.
     */
    public void setRules(@NotNull List<Rule> rules) {
        this.rules = rules;
    }

    @Override
    @Nullable
    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(@Nullable String savePath) {
        this.savePath = savePath;
    }

    @Override
    @Nullable
    public ScaleModeSpec getScaleMode() {
        return scaleMode;
    }

    public void setScaleMode(@Nullable ScaleModeSpec scaleMode) {
        this.scaleMode = scaleMode;
    }

    @Override
    @Nullable
    public File getSourceFile() {
        return sourceFile;
    }

    public void setSourceFile(@Nullable File sourceFile) {
        this.sourceFile = sourceFile;
    }

    @Override
    @Nullable
    public Long getSourceTimeStamp() {
        return sourceTimeStamp;
    }

    public void setSourceTimeStamp(@Nullable Long sourceTimeStamp) {
        this.sourceTimeStamp = sourceTimeStamp;
    }

    @Override
    @NotNull
    public AbstractPath getStaticContentRootPath() {
        return staticContentRootPath;
    }

    public void setStaticContentRootPath(@NotNull AbstractPath staticContentRootPath) {
        this.staticContentRootPath = staticContentRootPath;
    }

    @Override
    @Nullable
    public Boolean getSynthesizeFontStyles() {
        return synthesizeFontStyles;
    }

    public void setSynthesizeFontStyles(@Nullable Boolean synthesizeFontStyles) {
        this.synthesizeFontStyles = synthesizeFontStyles;
    }

    @Override
    @Nullable
    public Color getThumbBgColor() {
        return thumbBgColor;
    }

    public void setThumbBgColor(@Nullable Color thumbBgColor) {
        this.thumbBgColor = thumbBgColor;
    }

    @Override
    @Nullable
    public Double getThumbHalign() {
        return thumbHalign;
    }

    public void setThumbHalign(@Nullable Double thumbHalign) {
        this.thumbHalign = thumbHalign;
    }

    @Override
    @Nullable
    public Double getThumbResolution() {
        return thumbResolution;
    }

    public void setThumbResolution(@Nullable Double thumbResolution) {
        this.thumbResolution = thumbResolution;
    }

    @Override
    @Nullable
    public ThumbTypeEnum getThumbType() {
        return thumbType;
    }

    public void setThumbType(@Nullable ThumbTypeEnum thumbType) {
        this.thumbType = thumbType;
    }

    @Override
    @Nullable
    public Double getThumbValign() {
        return thumbValign;
    }

    public void setThumbValign(@Nullable Double thumbValign) {
        this.thumbValign = thumbValign;
    }

    /**
     * May return null. When not null, the list is the one stored by setTrustedDomains or taken
     * from the builder.
     */
    @Override
    @Nullable
    public List<String> getTrustedDomains() {
        return trustedDomains;
    }

    @Override
    @Nullable
    public Boolean getUseLastModified() {
        return useLastModified;
    }

    public void setUseLastModified(@Nullable Boolean useLastModified) {
        this.useLastModified = useLastModified;
    }

    @Override
    @Nullable
    public Boolean getUseRequestLock() {
        return useRequestLock;
    }

    public void setUseRequestLock(@Nullable Boolean useRequestLock) {
        this.useRequestLock = useRequestLock;
    }

    @Override
    @Nullable
    public Boolean getUseRequestObfuscation() {
        return useRequestObfuscation;
    }

    public void setUseRequestObfuscation(@Nullable Boolean useRequestObfuscation) {
        this.useRequestObfuscation = useRequestObfuscation;
    }

    @Override
    @Nullable
    public String getWatermark() {
        return watermark;
    }

    public void setWatermark(@Nullable String watermark) {
        this.watermark = watermark;
    }

    @Nullable
    @Override
    public Long getMaxFXGBitmapPix() {
        return maxFXGBitmapPix;
    }

    public void setMaxFXGBitmapPix(@Nullable Long maxFXGBitmapPix) {
        this.maxFXGBitmapPix = maxFXGBitmapPix;
    }

    /**
     * null stays null. Otherwise the caller gets the result of CollectionUtil.copy rather than the
     * field itself.
     */
    @Override
    @Nullable
    public List<IPAddressFilter> getClientAddressFilter() {
        if (clientAddressFilter != null) {
            return CollectionUtil.copy(clientAddressFilter);
        }
        return null;
    }

    /**
     * A null argument clears the field. A non-null list is stored through CollectionUtil.copy.
     */
    public void setClientAddressFilter(@Nullable List<IPAddressFilter> clientAddressFilter) {
        if (clientAddressFilter != null) {
            this.clientAddressFilter = CollectionUtil.copy(clientAddressFilter);
        } else {
            this.clientAddressFilter = null;
        }
    }

    @Override
    @Nullable
    public Boolean getIrUseCatalogService() {
        return irUseCatalogService;
    }

    public void setIrUseCatalogService(@Nullable Boolean irUseCatalogService) {
        this.irUseCatalogService = irUseCatalogService;
    }

    @Override
    @NotNull
    public Map<String, String> getIrMacros() {
        return irMacros;
    }

    /**
     * Replaces the IR macro map; it is separate from the map used by getMacro.
     */
    public void setIrMacros(@NotNull Map<String, String> macros) {
        irMacros = macros;
    }

    @Override
    @Nullable
    public FmtSpec getFormat() {
        return format;
    }

    public void setFormat(@Nullable FmtSpec format) {
        this.format = format;
    }

    @Override
    @Nullable
    public String getMaterialClass() {
        return materialClass;
    }

    public void setMaterialClass(@Nullable String materialClass) {
        this.materialClass = materialClass;
    }

    @Override
    @Nullable
    public Integer getMaterialIllum() {
        return materialIllum;
    }

    public void setMaterialIllum(@Nullable Integer materialIllum) {
        this.materialIllum = materialIllum;
    }

    @Override
    @Nullable
    public Double getMaterialResolution() {
        return materialResolution;
    }

    public void setMaterialResolution(@Nullable Double materialResolution) {
        this.materialResolution = materialResolution;
    }

    @Override
    @Nullable
    public String getMaterialRenderSettings() {
        return materialRenderSettings;
    }

    public void setMaterialRenderSettings(@Nullable String materialRenderSettings) {
        this.materialRenderSettings = materialRenderSettings;
    }

    @Override
    @Nullable
    public MaterialSharpenEnum getMaterialSharpen() {
        return materialSharpen;
    }

    public void setMaterialSharpen(@Nullable MaterialSharpenEnum materialSharpen) {
        this.materialSharpen = materialSharpen;
    }

    @Override
    @Nullable
    public ObjectSelFailEnum getOnFailObj() {
        return onFailObj;
    }

    public void setOnFailObj(@Nullable ObjectSelFailEnum onFailObj) {
        this.onFailObj = onFailObj;
    }

    @Override
    @Nullable
    public ObjectSelFailEnum getOnFailSel() {
        return onFailSel;
    }

    public void setOnFailSel(@Nullable ObjectSelFailEnum onFailSel) {
        this.onFailSel = onFailSel;
    }

    @Override
    @Nullable
    public Boolean getSharpen() {
        return sharpen;
    }

    public void setSharpen(@Nullable Boolean sharpen) {
        this.sharpen = sharpen;
    }

    @Override
    @Nullable
    public Boolean getShowOverlapObjs() {
        return showOverlapObjs;
    }

    public void setShowOverlapObjs(@Nullable Boolean showOverlapObjs) {
        this.showOverlapObjs = showOverlapObjs;
    }

    @Override
    @Nullable
    public ImageEncodingEnum getTiffEncoding() {
        return tiffEncoding;
    }

    public void setTiffEncoding(@Nullable ImageEncodingEnum tiffEncoding) {
        this.tiffEncoding = tiffEncoding;
    }

    @Override
    @Nullable
    public ResModeSpec getIrResamplingMode() {
        return irResamplingMode;
    }

    public void setIrResamplingMode(@Nullable ResModeSpec resamplingMode) {
        this.irResamplingMode = resamplingMode;
    }

    @Override
    @Nullable
    public String getIrErrorImage() {
        return irErrorImage;
    }

    public void setIrErrorImage(@Nullable String irErrorImage) {
        this.irErrorImage = irErrorImage;
    }

    @Override
    @NotNull
    public AbstractPath getIrRootPath() {
        return irRootPath;
    }

    /**
     * The argument must be non-null because hashCode dereferences irRootPath.
     */
    public void setIrRootPath(@NotNull AbstractPath irRootPath) {
        this.irRootPath = irRootPath;
    }

    @Override
    @Nullable
    public AbstractPath getIrIccProfilePath() {
        return irIccProfilePath;
    }

    public void setIrIccProfilePath(@Nullable AbstractPath irIccProfilePath) {
        this.irIccProfilePath = irIccProfilePath;
    }

    @Override
    @Nullable
    public AbstractPath getIrVignettePath() {
        return irVignettePath;
    }

    public void setIrVignettePath(@Nullable AbstractPath irVignettePath) {
        this.irVignettePath = irVignettePath;
    }

    /**
     * Returns true at once for the same reference. It returns false for null or a different
     * runtime class, so a subclass instance never equals a plain bean. Otherwise it asks diffs,
     * passing ObjectUtil.simpleDiffObserver as the collector.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null || getClass() != obj.getClass()) {
            return notEqual();
        } else {
            CatalogAttributesBean that = (CatalogAttributesBean) obj;
            return diffs(that, ObjectUtil.simpleDiffObserver());
        }
    }

    /**
     * Checks the properties one by one in a fixed order and hands diffCollector to every
     * ObjectUtil.propDiff call. As soon as one call returns false, diffs returns false and passes
     * no later properties. compileTimeStamp, recordSources, records, sourceFile, sourceTimeStamp
     * and globalLocale are never checked. A new field affects equality only once a line is added
     * here.
     */
    public boolean diffs(CatalogAttributesBean that, Predicate<Tuple3<String, String, String>> diffCollector) {
        // dbId comes first, so an unbound bean (-1) and a bound one are handled before any other
        // property is looked at.
        if (!ObjectUtil.propDiff("dbId", dbId, that.dbId, diffCollector)) return false;
        if (!ObjectUtil.propDiff("allowDirectUrls", allowDirectUrls, that.allowDirectUrls, diffCollector)) return false;
        if (!ObjectUtil.propDiff("remoteImageValidation", remoteImageValidation, that.remoteImageValidation, diffCollector)) return false;
        if (!ObjectUtil.propDiff("bgColor", bgColor, that.bgColor, diffCollector)) return false;
        if (!ObjectUtil.propDiff("catalogBasedValidation", catalogBasedValidation, that.catalogBasedValidation, diffCollector)) return false;
        if (!ObjectUtil.propDiff("defaultExpiration", defaultExpiration, that.defaultExpiration, diffCollector)) return false;
        if (!ObjectUtil.propDiff("defaultExt", defaultExt, that.defaultExt, diffCollector)) return false;
        if (!ObjectUtil.propDiff("defaultFont", defaultFont, that.defaultFont, diffCollector)) return false;
        if (!ObjectUtil.propDiff("defaultImage", defaultImage, that.defaultImage, diffCollector)) return false;
        if (!ObjectUtil.propDiff("defaultImageMode", defaultImageMode, that.defaultImageMode, diffCollector)) return false;
        if (!ObjectUtil.propDiff("defaultLocale", defaultLocale, that.defaultLocale, diffCollector)) return false;
        if (!ObjectUtil.propDiff("defaultPix", defaultPix, that.defaultPix, diffCollector)) return false;
        if (!ObjectUtil.propDiff("defaultProfiles", defaultProfiles, that.defaultProfiles, diffCollector)) return false;
        if (!ObjectUtil.propDiff("defaultSourceProfiles", defaultSourceProfiles, that.defaultSourceProfiles, diffCollector)) return false;
        if (!ObjectUtil.propDiff("defaultThumbPix", defaultThumbPix, that.defaultThumbPix, diffCollector)) return false;
        if (!ObjectUtil.propDiff("digimarcId", digimarcId, that.digimarcId, diffCollector)) return false;
        if (!ObjectUtil.propDiff("digimarcInfo", digimarcInfo, that.digimarcInfo, diffCollector)) return false;
        if (!ObjectUtil.propDiff("errorDetail", errorDetail, that.errorDetail, diffCollector)) return false;
        if (!ObjectUtil.propDiff("errorImage", errorImage, that.errorImage, diffCollector)) return false;
        if (!ObjectUtil.propDiff("expiration", expiration, that.expiration, diffCollector)) return false;
        if (!ObjectUtil.propDiff("fonts", fonts, that.fonts, diffCollector)) return false;
        if (!ObjectUtil.propDiff("fullMatch", fullMatch, that.fullMatch, diffCollector)) return false;
        if (!ObjectUtil.propDiff("iccBlackPointCompensation", iccBlackPointCompensation, that.iccBlackPointCompensation, diffCollector)) return false;
        if (!ObjectUtil.propDiff("iccDither", iccDither, that.iccDither, diffCollector)) return false;
        if (!ObjectUtil.propDiff("ignoreLeadingAndTrailingParagraphs", ignoreLeadingAndTrailingParagraphs, that.ignoreLeadingAndTrailingParagraphs, diffCollector)) return false;
        // Placed among the ICC settings rather than in declaration order. The order only decides
        // which property reaches the collector first and where the walk stops.
        if (!ObjectUtil.propDiff("resamplingPrefilter", resamplingPrefilter, that.resamplingPrefilter, diffCollector)) return false;
        if (!ObjectUtil.propDiff("jpegQuality", jpegQuality, that.jpegQuality, diffCollector)) return false;
        if (!ObjectUtil.propDiff("lastModified", lastModified, that.lastModified, diffCollector)) return false;
        if (!ObjectUtil.propDiff("localeMap", localeMap, that.localeMap, diffCollector)) return false;
        if (!ObjectUtil.propDiff("localeStrMap", localeStrMap, that.localeStrMap, diffCollector)) return false;
        if (!ObjectUtil.propDiff("macros", macros, that.macros, diffCollector)) return false;
        if (!ObjectUtil.propDiff("maxPix", maxPix, that.maxPix, diffCollector)) return false;
        if (!ObjectUtil.propDiff("maxFXGBitmapPix", maxFXGBitmapPix, that.maxFXGBitmapPix, diffCollector)) return false;
        if (!ObjectUtil.propDiff("nonImgExpiration", nonImgExpiration, that.nonImgExpiration, diffCollector)) return false;
        if (!ObjectUtil.propDiff("printResolution", printResolution, that.printResolution, diffCollector)) return false;
        if (!ObjectUtil.propDiff("profiles", profiles, that.profiles, diffCollector)) return false;
        if (!ObjectUtil.propDiff("publishInfo", publishInfo, that.publishInfo, diffCollector)) return false;
        if (!ObjectUtil.propDiff("renderIntent", renderIntent, that.renderIntent, diffCollector)) return false;
        if (!ObjectUtil.propDiff("resamplingMode", resamplingMode, that.resamplingMode, diffCollector)) return false;
        if (!ObjectUtil.propDiff("scaleMode", scaleMode, that.scaleMode, diffCollector)) return false;
        if (!ObjectUtil.propDiff("resolution", resolution, that.resolution, diffCollector)) return false;
        if (!ObjectUtil.propDiff("rootId", rootId, that.rootId, diffCollector)) return false;
        if (!ObjectUtil.propDiff("rootPath", rootPath, that.rootPath, diffCollector)) return false;
        if (!ObjectUtil.propDiff("staticContentRootPath", staticContentRootPath, that.staticContentRootPath, diffCollector)) return false;
        if (!ObjectUtil.propDiff("rootUrl", rootUrl, that.rootUrl, diffCollector)) return false;
        if (!ObjectUtil.propDiff("rules", rules, that.rules, diffCollector)) return false;
        if (!ObjectUtil.propDiff("synthesizeFontStyles", synthesizeFontStyles, that.synthesizeFontStyles, diffCollector)) return false;
        if (!ObjectUtil.propDiff("thumbBgColor", thumbBgColor, that.thumbBgColor, diffCollector)) return false;
        if (!ObjectUtil.propDiff("thumbHalign", thumbHalign, that.thumbHalign, diffCollector)) return false;
        if (!ObjectUtil.propDiff("thumbResolution", thumbResolution, that.thumbResolution, diffCollector)) return false;
        if (!ObjectUtil.propDiff("thumbType", thumbType, that.thumbType, diffCollector)) return false;
        if (!ObjectUtil.propDiff("thumbValign", thumbValign, that.thumbValign, diffCollector)) return false;
        if (!ObjectUtil.propDiff("trustedDomains", trustedDomains, that.trustedDomains, diffCollector)) return false;
        if (!ObjectUtil.propDiff("useLastModified", useLastModified, that.useLastModified, diffCollector)) return false;
        // The two primitive flags are checked next to the boxed ones. useDatabase is also hashed,
        // but autosyncEnabled is not.
        if (!ObjectUtil.propDiff("useDatabase", useDatabase, that.useDatabase, diffCollector)) return false;
        if (!ObjectUtil.propDiff("autosyncEnabled", autosyncEnabled, that.autosyncEnabled, diffCollector)) return false;
        if (!ObjectUtil.propDiff("useRequestLock", useRequestLock, that.useRequestLock, diffCollector)) return false;
        if (!ObjectUtil.propDiff("useRequestObfuscation", useRequestObfuscation, that.useRequestObfuscation, diffCollector)) return false;
        if (!ObjectUtil.propDiff("savePath", savePath, that.savePath, diffCollector)) return false;
        if (!ObjectUtil.propDiff("watermark", watermark, that.watermark, diffCollector)) return false;
        if (!ObjectUtil.propDiff("isTrial", isTrial, that.isTrial, diffCollector)) return false;
        if (!ObjectUtil.propDiff("clientAddressFilter", clientAddressFilter, that.clientAddressFilter, diffCollector)) return false;
        if (!ObjectUtil.propDiff("irUseCatalogService", irUseCatalogService, that.irUseCatalogService, diffCollector)) return false;
        if (!ObjectUtil.propDiff("irMacros", irMacros, that.irMacros, diffCollector)) return false;
        if (!ObjectUtil.propDiff("format", format, that.format, diffCollector)) return false;
        if (!ObjectUtil.propDiff("materialClass", materialClass, that.materialClass, diffCollector)) return false;
        if (!ObjectUtil.propDiff("materialIllum", materialIllum, that.materialIllum, diffCollector)) return false;
        if (!ObjectUtil.propDiff("materialResolution", materialResolution, that.materialResolution, diffCollector)) return false;
        if (!ObjectUtil.propDiff("materialRenderSettings", materialRenderSettings, that.materialRenderSettings, diffCollector)) return false;
        if (!ObjectUtil.propDiff("materialSharpen", materialSharpen, that.materialSharpen, diffCollector)) return false;
        if (!ObjectUtil.propDiff("onFailObj", onFailObj, that.onFailObj, diffCollector)) return false;
        if (!ObjectUtil.propDiff("onFailSel", onFailSel, that.onFailSel, diffCollector)) return false;
        if (!ObjectUtil.propDiff("sharpen", sharpen, that.sharpen, diffCollector)) return false;
        if (!ObjectUtil.propDiff("showOverlapObjs", showOverlapObjs, that.showOverlapObjs, diffCollector)) return false;
        if (!ObjectUtil.propDiff("tiffEncoding", tiffEncoding, that.tiffEncoding, diffCollector)) return false;
        if (!ObjectUtil.propDiff("irResamplingMode", irResamplingMode, that.irResamplingMode, diffCollector)) return false;
        if (!ObjectUtil.propDiff("irErrorImage", irErrorImage, that.irErrorImage, diffCollector)) return false;
        if (!ObjectUtil.propDiff("irRootPath", irRootPath, that.irRootPath, diffCollector)) return false;
        if (!ObjectUtil.propDiff("irIccProfilePath", irIccProfilePath, that.irIccProfilePath, diffCollector)) return false;
        if (!ObjectUtil.propDiff("irVignettePath", irVignettePath, that.irVignettePath, diffCollector)) return false;
        // The Option-valued fields are compared as Option objects, so a none and a some are passed
        // to propDiff as they stand.
        if (!ObjectUtil.propDiff("httpFlashStreamingContext", httpFlashStreamingContext, that.httpFlashStreamingContext, diffCollector)) return false;
        if (!ObjectUtil.propDiff("httpAppleStreamingContext", httpAppleStreamingContext, that.httpAppleStreamingContext, diffCollector)) return false;
        if (!ObjectUtil.propDiff("rtmpStreamingContext", rtmpStreamingContext, that.rtmpStreamingContext, diffCollector)) return false;
        if (!ObjectUtil.propDiff("allowDirectAccess", allowDirectAccess, that.allowDirectAccess, diffCollector)) return false;
        if (!ObjectUtil.propDiff("applyEffectMask", applyEffectMask, that.applyEffectMask, diffCollector)) return false;
        // Reached only when every propDiff call above returned true.
        return true;
    }

    /**
     * Always returns false; equals uses it for the null and different-class cases.
     */
    private static boolean notEqual(){
        return false;
    }

    /**
     * Folds the fields in with result = 31 * result + h, where a null nullable field gives h = 0.
     * int overflow wraps silently. Not every field compared in diffs is hashed:
     * iccBlackPointCompensation, iccDither, ignoreLeadingAndTrailingParagraphs,
     * resamplingPrefilter, scaleMode and autosyncEnabled are left out. The fields that diffs skips
     * are not hashed either.
     */
    @Override
    public int hashCode() {
        int result;
        // Example: allowDirectUrls = TRUE gives Boolean.TRUE.hashCode(), which is 1231. If
        // remoteImageValidation is null, the next line gives 31 * 1231 + 0 = 38161.
        result = (allowDirectUrls != null ? allowDirectUrls.hashCode() : 0);
        result = 31 * result + (remoteImageValidation != null ? remoteImageValidation.hashCode() : 0);
        result = 31 * result + (bgColor != null ? bgColor.hashCode() : 0);
        result = 31 * result + (catalogBasedValidation != null ? catalogBasedValidation.hashCode() : 0);
        // dbId is added as a raw int, so the default unbound value contributes -1.
        result = 31 * result + dbId;
        result = 31 * result + (defaultExpiration != null ? defaultExpiration.hashCode() : 0);
        result = 31 * result + (defaultExt != null ? defaultExt.hashCode() : 0);
        result = 31 * result + (defaultFont != null ? defaultFont.hashCode() : 0);
        result = 31 * result + (defaultImage != null ? defaultImage.hashCode() : 0);
        result = 31 * result + (defaultImageMode != null ? defaultImageMode.hashCode() : 0);
        result = 31 * result + (defaultLocale != null ? defaultLocale.hashCode() : 0);
        result = 31 * result + (defaultPix != null ? defaultPix.hashCode() : 0);
        // NotNull fields are hashed without a null check. Setting any of them to null makes
        // hashCode throw NullPointerException.
        result = 31 * result + defaultProfiles.hashCode();
        result = 31 * result + defaultSourceProfiles.hashCode();
        result = 31 * result + (defaultThumbPix != null ? defaultThumbPix.hashCode() : 0);
        result = 31 * result + (digimarcId != null ? digimarcId.hashCode() : 0);
        result = 31 * result + (errorDetail != null ? errorDetail.hashCode() : 0);
        result = 31 * result + (expiration != null ? expiration.hashCode() : 0);
        result = 31 * result + fonts.hashCode();
        result = 31 * result + (fullMatch != null ? fullMatch.hashCode() : 0);
        result = 31 * result + (jpegQuality != null ? jpegQuality.hashCode() : 0);
        result = 31 * result + (lastModified != null ? lastModified.hashCode() : 0);
        result = 31 * result + (localeMap != null ? localeMap.hashCode() : 0);
        result = 31 * result + (localeStrMap != null ? localeStrMap.hashCode() : 0);
        result = 31 * result + macros.hashCode();
        result = 31 * result + (maxPix != null ? maxPix.hashCode() : 0);
        result = 31 * result + (maxFXGBitmapPix != null ? maxFXGBitmapPix.hashCode() : 0);
        result = 31 * result + (nonImgExpiration != null ? nonImgExpiration.hashCode() : 0);
        result = 31 * result + (printResolution != null ? printResolution.hashCode() : 0);
        result = 31 * result + profiles.hashCode();
        result = 31 * result + (publishInfo != null ? publishInfo.hashCode() : 0);
        result = 31 * result + (renderIntent != null ? renderIntent.hashCode() : 0);
        result = 31 * result + (resamplingMode != null ? resamplingMode.hashCode() : 0);
        result = 31 * result + (resolution != null ? resolution.hashCode() : 0);
        result = 31 * result + rootId.hashCode();
        result = 31 * result + rootPath.hashCode();
        result = 31 * result + staticContentRootPath.hashCode();
        result = 31 * result + (rootUrl != null ? rootUrl.hashCode() : 0);
        result = 31 * result + rules.hashCode();
        result = 31 * result + (synthesizeFontStyles != null ? synthesizeFontStyles.hashCode() : 0);
        result = 31 * result + (thumbBgColor != null ? thumbBgColor.hashCode() : 0);
        result = 31 * result + (thumbHalign != null ? thumbHalign.hashCode() : 0);
        result = 31 * result + (thumbResolution != null ? thumbResolution.hashCode() : 0);
        result = 31 * result + (thumbType != null ? thumbType.hashCode() : 0);
        result = 31 * result + (thumbValign != null ? thumbValign.hashCode() : 0);
        result = 31 * result + (trustedDomains != null ? trustedDomains.hashCode() : 0);
        // true contributes 0 and false contributes 1, which is the opposite of Boolean's 1231/1237
        // values but still keeps the two states apart.
        result = 31 * result + (useDatabase? 0 : 1);
        result = 31 * result + (useRequestLock != null ? useRequestLock.hashCode() : 0);
        result = 31 * result + (useRequestObfuscation != null ? useRequestObfuscation.hashCode() : 0);
        result = 31 * result + (savePath != null? savePath.hashCode() : 0);
        result = 31 * result + (watermark != null? watermark.hashCode() : 0);
        result = 31 * result + (errorImage != null? errorImage.hashCode() : 0);
        result = 31 * result + (useLastModified != null? useLastModified.hashCode() : 0);
        result = 31 * result + (digimarcInfo != null? digimarcInfo.hashCode() : 0);
        result = 31 * result + (isTrial != null? isTrial.hashCode() : 0);
        result = 31 * result + (clientAddressFilter != null? clientAddressFilter.hashCode() : 0);
        result = 31 * result + (irUseCatalogService != null? irUseCatalogService.hashCode() : 0);
        result = 31 * result + irMacros.hashCode();
        result = 31 * result + (format != null ? format.hashCode() : 0);
        result = 31 * result + (materialClass != null ? materialClass.hashCode() : 0);
        result = 31 * result + (materialIllum != null ? materialIllum.hashCode() : 0);
        result = 31 * result + (materialResolution != null ? materialResolution.hashCode() : 0);
        result = 31 * result + (materialRenderSettings != null ? materialRenderSettings.hashCode() : 0);
        result = 31 * result + (materialSharpen != null ? materialSharpen.hashCode() : 0);
        result = 31 * result + (onFailObj != null ? onFailObj.hashCode() : 0);
        result = 31 * result + (onFailSel != null ? onFailSel.hashCode() : 0);
        result = 31 * result + (sharpen != null ? sharpen.hashCode() : 0);
        result = 31 * result + (showOverlapObjs != null ? showOverlapObjs.hashCode() : 0);
        result = 31 * result + (tiffEncoding != null ? tiffEncoding.hashCode() : 0);
        result = 31 * result + (irResamplingMode != null? irResamplingMode.hashCode() : 0);
        result = 31 * result + (irErrorImage != null? irErrorImage.hashCode() : 0);
        result = 31 * result + irRootPath.hashCode();
        result = 31 * result + (irIccProfilePath != null? irIccProfilePath.hashCode() : 0);
        result = 31 * result + (irVignettePath != null? irVignettePath.hashCode() : 0);
        // The five Option fields each add their own hashCode, with no null check.
        result = 31 * result + (httpFlashStreamingContext.hashCode());
        result = 31 * result + (httpAppleStreamingContext.hashCode());
        result = 31 * result + (rtmpStreamingContext.hashCode());
        result = 31 * result + (allowDirectAccess.hashCode());
        result = 31 * result + (applyEffectMask.hashCode());
        return result;
    }

    /**
     * Overwrites only the 18 IR fields, from irUseCatalogService through irVignettePath, with
     * whatever src's getters return; every other field keeps its value. irMacros becomes the same
     * map object that src.getIrMacros returns. If src is this bean, nothing changes.
     */
    public void assignIrSpecificAttributes(@NotNull CatalogAttributes src) {
        irUseCatalogService = src.getIrUseCatalogService();
        irMacros = src.getIrMacros();
        format = src.getFormat();
        materialClass = src.getMaterialClass();
        materialIllum = src.getMaterialIllum();
        materialResolution = src.getMaterialResolution();
        materialRenderSettings = src.getMaterialRenderSettings();
        materialSharpen = src.getMaterialSharpen();
        onFailObj = src.getOnFailObj();
        onFailSel = src.getOnFailSel();
        sharpen = src.getSharpen();
        showOverlapObjs = src.getShowOverlapObjs();
        tiffEncoding = src.getTiffEncoding();
        irResamplingMode = src.getIrResamplingMode();
        irErrorImage = src.getIrErrorImage();
        // src must return a non-null irRootPath, since hashCode later dereferences it.
        irRootPath = src.getIrRootPath();
        irIccProfilePath = src.getIrIccProfilePath();
        irVignettePath = src.getIrVignettePath();
    }

    @Override
    @NotNull
    public String toString() {
        // Example: rootId "main" prints as CatalogAttributesBean{'main'}. An empty rootId prints
        // as CatalogAttributesBean{''}.
        return "CatalogAttributesBean{'" + rootId + "'}";
    }

    @Override
    @Nullable
    public String getMacro(@NotNull String name) {
        // A plain lookup in macros that returns null when the name has no entry.
        return macros.get(name);
    }

    @Override
    @Nullable
    public IccProfile getProfile(@NotNull String name) {
        // A plain lookup in profiles that returns null for an unknown name.
        return profiles.get(name);
    }

    /**
     * Builds the key from CatalogUtil.createCatalogRecordPrefix(type), a colon and the name,
     * passing type on even when it is null. For a prefix P and name "shoe", the key is "P:shoe".
     * Only a record whose getId() equals that exact string is found.
     */
    @Override
    @Nullable
    public CatalogRecord getRecord(@NotNull String name, @Nullable ObjectTypeEnum type) {
        String typeString = CatalogUtil.createCatalogRecordPrefix(type);
        String key = typeString + ':' + name;
        return records.get(key);
    }

    /**
     * Stores the record under its own getId(), so getRecord can find it only if the id already has
     * the prefix, colon, name form. A record whose id is already present replaces the earlier one.
     */
    @Override
    public void setRecord(@NotNull CatalogRecord record) {
        // Checked only when assertions are enabled. With them off, a record already bound to
        // another catalog is rebound here without any error.
        assert record.getCatalog()==null;
        String key = record.getId();
        // The record is bound to this bean before it is stored, so by the time it can be looked up
        // it already points back here.
        record.setCatalog(this);
        records.put(key, record);
    }

    /**
     * Returns true for any id other than -1, including 0 and negative values such as -5.
     */
    public boolean isBound() {
        return dbId != -1;
    }

    public void setRecordSources(@NotNull List<SourceSpec> recordSources){
        // Replaces the list with the result of CollectionUtil.unmodifiableCopy; the field is not
        // part of equality or the hash.
        this.recordSources = CollectionUtil.unmodifiableCopy(recordSources);
    }

    /**
     * Adds to the existing map rather than replacing it, binding each record to this bean first.
     * For duplicate ids the later record wins, and an empty list changes nothing. If the assert
     * fails partway through, the records before the failing one are already bound and stored.
     */
    public void setRecords(@NotNull List<CatalogRecord> records) {
        for(CatalogRecord record : records){
            String id = record.getId();
            assert record.getCatalog() == null;
            record.setCatalog(this);
            this.records.put(id, record);
        }
    }

    public void setTrustedDomains(@Nullable List<String> trustedDomains) {
        // null clears the field. Any other list is stored through CollectionUtil.unmodifiableCopy.
        this.trustedDomains = trustedDomains==null? null: CollectionUtil.unmodifiableCopy(trustedDomains);
    }

    @Override
    @NotNull
    public Option<String> getHttpFlashStreamingContext() {
        // Returns the field itself, which is Option.none() for beans not made from a builder.
        return httpFlashStreamingContext;
    }

    /**
     * The argument must be non-null because hashCode calls hashCode on it directly; use
     * Option.none() to clear the value.
     */
    public void setHttpFlashStreamingContext(@NotNull Option<String> httpFlashStreamingContext) {
        this.httpFlashStreamingContext = httpFlashStreamingContext;
    }

    @Override
    @NotNull
    public Option<String> getHttpAppleStreamingContext() {
        return httpAppleStreamingContext;
    }

    /**
     * Same rule as the other Option setters: pass Option.none() rather than null.
     */
    public void setHttpAppleStreamingContext(@NotNull Option<String> httpAppleStreamingContext) {
        this.httpAppleStreamingContext = httpAppleStreamingContext;
    }

    @Override
    @NotNull
    public Option<String> getRtmpStreamingContext() {
        return rtmpStreamingContext;
    }

    /**
     * Same rule: pass Option.none() rather than null, because hashCode dereferences the field.
     */
    public void setRtmpStreamingContext(@NotNull Option<String> rtmpStreamingContext) {
        this.rtmpStreamingContext = rtmpStreamingContext;
    }

    @Override
    @NotNull
    public Option<InvertibleEnumSet<ObjectTypeEnum>> getAllowDirectAccess() {
        return allowDirectAccess;
    }

    /**
     * The argument must be non-null. It is compared in diffs and hashed as one Option object.
     */
    public void setAllowDirectAccess(@NotNull Option<InvertibleEnumSet<ObjectTypeEnum>> allowDirectAccess) {
        this.allowDirectAccess = allowDirectAccess;
    }

    /**
     * The argument must be non-null; pass Option.none() to clear the value.
     */
    public void setApplyEffectMask(@NotNull Option<Boolean> v) {
        this.applyEffectMask = v;
    }

    @NotNull
    @Override
    public Option<Boolean> getApplyEffectMask(){
        return applyEffectMask;
    }
    
    @Override
    @NotNull
    public Option<String> getGlobalLocale() {
        // Option.none() unless setGlobalLocale was called. The builder constructor does not copy
        // this field, and neither diffs nor hashCode looks at it.
        return globalLocale;
    }

    /**
     * Changing this value does not change equality or the hash, because diffs and hashCode both
     * skip globalLocale.
     */
    public void setGlobalLocale(@NotNull Option<String> globalLocale) {
        this.globalLocale = globalLocale;
    }
}
