/*
 * Builds a read-only client copy of one catalog's settings from the server-side catalog attributes
 * object, copying most values as they are and turning fonts and macro strings into parsed,
 * read-only maps. Macro strings go through the PS or IR modifier converter. Entries that fail to
 * parse are dropped, and up to 1000 per map are gathered for a warning log. That logging is
 * throttled per root id through a static concurrent map of last-logged times shared by all
 * instances and threads. PS and IR macros are throttled under separate keys, and the map is
 * cleared once it holds more than 100000 keys.
 */
package com.weldezo.is.catalog.client;

import com.weldezo.is.catalog.util.IPAddressFilter;
import com.weldezo.is.catalog.util.ObjectTypeEnum;
import com.weldezo.is.catalog.util.localization.LocaleMap;
import com.weldezo.is.ir.provider.parsers.query.IRModifierListConverter;
import com.weldezo.is.provider.ErrorDetailEnum;
import com.weldezo.is.provider.FmtSpec;
import com.weldezo.is.provider.IRModifierEnum;
import com.weldezo.is.provider.JpegQualitySpec;
import com.weldezo.is.provider.ModifierList;
import com.weldezo.is.provider.PSModifierEnum;
import com.weldezo.is.provider.ThumbTypeEnum;
import com.weldezo.is.provider.ruleset.Rule;
import com.weldezo.is.ps.provider.parsers.query.PSModifierListConverter;
import com.weldezo.is.sleng.Color;
import com.weldezo.is.sleng.ColorSpaceEnum;
import com.weldezo.is.sleng.DefaultImageModeSpec;
import com.weldezo.is.sleng.DigimarcId;
import com.weldezo.is.sleng.DigimarcInfo;
import com.weldezo.is.sleng.FontId;
import com.weldezo.is.sleng.FontSpec;
import com.weldezo.is.sleng.IccProfile;
import com.weldezo.is.sleng.ImageEncodingEnum;
import com.weldezo.is.sleng.RenderIntentEnum;
import com.weldezo.is.sleng.ResModeSpec;
import com.weldezo.is.sleng.ScaleModeSpec;
import com.weldezo.is.sleng.ir.MaterialSharpenEnum;
import com.weldezo.is.sleng.ir.ObjectSelFailEnum;
import com.weldezo.is.util.AbstractPath;
import com.weldezo.is.util.OneWayConverter;
import com.weldezo.is.util.Size;
import com.weldezo.is.util.callbacks.Option;
import com.weldezo.is.util.collections.CollectionUtil;
import com.weldezo.is.util.collections.InvertibleEnumSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.beanutils.ConversionException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Read-only client view of one catalog's attributes, filled once from
 * com.weldezo.is.catalog.CatalogAttributes in the constructor. Callers outside this package get
 * instances through catalogAttributesConverter(). All fields are final, so an instance never
 * changes after construction.
 */
public class CatalogAttributes {
    /**
     * Used only to warn about skipped macro entries and about clearing the throttle map.
     */
    private static final Logger LOGGER = Logger.getLogger(CatalogAttributes.class.getName());

    /**
     * Key is the root id, with " (IR)" appended for IR macros, and the value is the
     * System.currentTimeMillis() of the last warning batch. It is static and concurrent because
     * constructors on any thread read and update it.
     */
    private static final ConcurrentMap<String, Long> LAST_LOGGED_BY_ROOT_ID = new ConcurrentHashMap<String, Long>();
    /**
     * Size limit for the throttle map. Once it is exceeded after a log, the whole map is cleared,
     * so every catalog may log again at once.
     */
    private static final int MAX_ROOT_IDS = 100000;
    /**
     * Caps how many failures one convertMacros call keeps for reporting. With 1500 bad entries,
     * all 1500 are skipped but only the first 1000 in iteration order are logged.
     */
    private static final int MAX_REPORT_INVALID_ENTRIES = 1000;
    /**
     * 60 * 60 * 1000 = 3,600,000 milliseconds, the minimum gap between two warning batches for one
     * key.
     */
    private static final long ONE_HOUR = 60 * 60 * 1000L;

    // DO NOT ADD public modifier here !!
    CatalogAttributes(@NotNull com.weldezo.is.catalog.CatalogAttributes src) {
        // Copies each value from src in turn. The macro conversions below pass src.getRootId()
        // rather than the rootId field, because that final field is only assigned further down and
        // cannot be read before then.
        allowDirectUrls = src.getAllowDirectUrls();
        remoteImageValidation = src.getRemoteImageValidation();
        bgColor = src.getBgColor();
        catalogBasedValidation = src.getCatalogBasedValidation();
        compileTimeStamp = src.getCompileTimeStamp();
        defaultExpiration = src.getDefaultExpiration();
        defaultExt = src.getDefaultExt();
        defaultFont = src.getDefaultFont();
        defaultImage = src.getDefaultImage();
        defaultImageMode = src.getDefaultImageMode();
        defaultLocale = src.getDefaultLocale();
        globalLocale = src.getGlobalLocale();
        defaultPix = src.getDefaultPix();
        // Collections.unmodifiableMap gives a read-only view over the source map, not a copy.
        // Callers cannot modify it through this object, but changes made to the source map would
        // still show through.
        defaultProfiles = Collections.unmodifiableMap(src.getDefaultProfiles());
        defaultSourceProfiles = Collections.unmodifiableMap(src.getDefaultSourceProfiles());
        defaultThumbPix = src.getDefaultThumbPix();
        digimarcId = src.getDigimarcId();
        digimarcInfo = src.getDigimarcInfo();
        errorDetail = src.getErrorDetail();
        errorImage = src.getErrorImage();
        expiration = src.getExpiration();
        // convertFonts walks the source map's entries, so getFonts() must return a non-null map
        // here.
        fonts = convertFonts(src.getFonts());
        fullMatch = src.getFullMatch();
        iccBlackPointCompensation = src.getIccBlackPointCompensation();
        iccDither = src.getIccDither();
        ignoreLeadingAndTrailingParagraphs = src.getIgnoreLeadingAndTrailingParagraphs();
        isTrial = src.getIsTrial();
        jpegQuality = src.getJpegQuality();
        lastModified = src.getLastModified();
        localeMap = src.getLocaleMap();
        localeStrMap = src.getLocaleStrMap();
        // PS macros: the keys come back upper-cased, bad entries are dropped, and any warnings are
        // logged under the plain root id.
        macros = convertMacros(
                PSModifierListConverter.psModifierListConverter(),
                src.getMacros(),
                src.getRootId(),
                false);
        maxPix = src.getMaxPix();
        nonImgExpiration = src.getNonImgExpiration();
        printResolution = src.getPrintResolution();
        profiles = Collections.unmodifiableMap(src.getProfiles());
        publishInfo = src.getPublishInfo();
        renderIntent = src.getRenderIntent();
        resamplingMode = src.getResamplingMode();
        resamplingPrefilter = src.getResamplingPrefilter();
        resolution = src.getResolution();
        rootId = src.getRootId();
        rootPath = src.getRootPath();
        rootUrl = src.getRootUrl();
        // Same read-only view treatment as the profile maps. The list must be non-null for the
        // field's @NotNull to hold.
        rules = Collections.unmodifiableList(src.getRules());
        savePath = src.getSavePath();
        scaleMode = src.getScaleMode();
        sourceTimeStamp = src.getSourceTimeStamp();
        staticContentRootPath = src.getStaticContentRootPath();
        synthesizeFontStyles = src.getSynthesizeFontStyles();
        thumbBgColor = src.getThumbBgColor();
        thumbHalign = src.getThumbHalign();
        thumbResolution = src.getThumbResolution();
        thumbType = src.getThumbType();
        thumbValign = src.getThumbValign();
        // The trusted domains list and the client address filter are stored as they come, without
        // a read-only wrapper, and may be null.
        trustedDomains = src.getTrustedDomains();
        useLastModified = src.getUseLastModified();
        useRequestLock = src.getUseRequestLock();
        useRequestObfuscation = src.getUseRequestObfuscation();
        watermark = src.getWatermark();
        maxFXGBitmapPix = src.getMaxFXGBitmapPix();
        clientAddressFilter = src.getClientAddressFilter();
        // ImageRender properties
        irUseCatalogService = src.getIrUseCatalogService();
        // IR macros use the IR converter. Passing true makes warnings and their throttle key use
        // "rootId (IR)", so IR failures are rate-limited apart from PS failures of the same
        // catalog.
        irMacros = convertMacros(
                IRModifierListConverter.irModifierListConverter(),
                src.getIrMacros(),
                src.getRootId(),
                true);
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
        irRootPath = src.getIrRootPath();
        irIccProfilePath = src.getIrIccProfilePath();
        irVignettePath = src.getIrVignettePath();
        useDatabase = src.getUseDatabase();
        autosyncEnabled = src.getAutosyncEnabled();
        httpFlashStreamingContext = src.getHttpFlashStreamingContext();
        httpAppleStreamingContext = src.getHttpAppleStreamingContext();
        rtmpStreamingContext = src.getRtmpStreamingContext();
        allowDirectAccess = src.getAllowDirectAccess();
        applyEffectMask = src.getApplyEffectMask();
    }

    /**
     * Rebuilds each schema font spec as a FontSpec. The font path is passed as is, while the
     * metrics path, kerning path and last-modified value are each wrapped in Option.some. Entries
     * go into the map from CollectionUtil.treeMap() under the same FontId key.
     */
    private Map<FontId, FontSpec> convertFonts(Map<FontId, com.weldezo.is.catalog.service.schema.FontSpec> fonts) {
        Map<FontId, FontSpec> result = CollectionUtil.treeMap();
        for (Map.Entry<FontId, com.weldezo.is.catalog.service.schema.FontSpec> entry : fonts.entrySet()) {
            com.weldezo.is.catalog.service.schema.FontSpec v = entry.getValue();
            FontSpec value = FontSpec.fontSpec(v.fontPath, Option.some(v.metricsPath), Option.some(v.kerningPath),
                    Option.some(v.lastModified));
            result.put(entry.getKey(), value);
        }
        // Returns a read-only view, so holders of getFonts() cannot change the map this method
        // built.
        return Collections.unmodifiableMap(result);
    }

    /**
     * Parses every macro value with the given converter and stores it under the upper-cased key. A
     * value that throws ConversionException is left out and remembered for logging; any other
     * exception escapes to the constructor. Keys that differ only in case collide: with "Thumb"
     * and "THUMB" both present, one "THUMB" entry survives, holding whichever was put last in the
     * source map's iteration order.
     */
    private static <T extends Enum<T>> Map<String, ModifierList<T>> convertMacros(
            OneWayConverter<String, ModifierList<T>> converter, Map<String, String> macros,
            @NotNull String rootId, boolean isIRMacro) {
        Map<String, ModifierList<T>> result = CollectionUtil.treeMap();
        List<InvalidMacroEntry> invalidEntries = new ArrayList<InvalidMacroEntry>();
        for (Map.Entry<String, String> entry : macros.entrySet()) {
            try {
                // toUpperCase() uses the default locale of the JVM.
                result.put(entry.getKey().toUpperCase(), converter.convert(entry.getValue()));
            } catch (ConversionException e) {
                // Further failures past the cap are still skipped; they are simply not reported.
                if (invalidEntries.size() < MAX_REPORT_INVALID_ENTRIES) {
                    invalidEntries.add(new InvalidMacroEntry(entry.getKey(), entry.getValue(), e));
                }
            }
        }
        // Called even with no failures; logInvalidMacroEntries returns at once for an empty list.
        logInvalidMacroEntries(invalidEntries, rootId, isIRMacro);
        return Collections.unmodifiableMap(result);
    }

    @Nullable
    public Boolean getAllowDirectUrls() {
        return allowDirectUrls;
    }

    @Nullable
    public Boolean getRemoteImageValidation() {
        return remoteImageValidation;
    }

    @Nullable
    public Color getBgColor() {
        return bgColor;
    }

    @Nullable
    public Boolean getCatalogBasedValidation() {
        return catalogBasedValidation;
    }

    /**
     * A primitive long, so unlike the other timestamps it is never null.
     */
    public long getCompileTimeStamp() {
        return compileTimeStamp;
    }

    @Nullable
    public Long getDefaultExpiration() {
        return defaultExpiration;
    }

    @Nullable
    public String getDefaultExt() {
        return defaultExt;
    }

    @Nullable
    public String getDefaultFont() {
        return defaultFont;
    }

    @Nullable
    public String getDefaultImage() {
        return defaultImage;
    }

    @Nullable
    public DefaultImageModeSpec getDefaultImageMode() {
        return defaultImageMode;
    }

    @Nullable
    public String getDefaultLocale() {
        return defaultLocale;
    }

    /**
     * Package-private, unlike the other getters, so only code in this package can read the global
     * locale.
     */
    @NotNull
    Option<String> getGlobalLocale() {
        return globalLocale;
    }

    @Nullable
    public Size getDefaultPix() {
        return defaultPix;
    }

    @NotNull
    public Map<ColorSpaceEnum, String> getDefaultProfiles() {
        return defaultProfiles;
    }

    @NotNull
    public Map<ColorSpaceEnum, String> getDefaultSourceProfiles() {
        return defaultSourceProfiles;
    }

    @Nullable
    public Size getDefaultThumbPix() {
        return defaultThumbPix;
    }

    @Nullable
    public DigimarcId getDigimarcId() {
        return digimarcId;
    }

    @Nullable
    public DigimarcInfo getDigimarcInfo() {
        return digimarcInfo;
    }

    @Nullable
    public ErrorDetailEnum getErrorDetail() {
        return errorDetail;
    }

    @Nullable
    public String getErrorImage() {
        return errorImage;
    }

    @Nullable
    public Long getExpiration() {
        return expiration;
    }

    @NotNull
    public Map<FontId, FontSpec> getFonts() {
        return fonts;
    }

    @Nullable
    public Boolean getFullMatch() {
        return fullMatch;
    }

    @Nullable
    public Boolean getIccBlackPointCompensation() {
        return iccBlackPointCompensation;
    }

    @Nullable
    public Boolean getIccDither() {
        return iccDither;
    }

    @Nullable
    public Boolean getIgnoreLeadingAndTrailingParagraphs() {
        return ignoreLeadingAndTrailingParagraphs;
    }

    @Nullable
    public Boolean getIsTrial() {
        return isTrial;
    }

    @Nullable
    public JpegQualitySpec getJpegQuality() {
        return jpegQuality;
    }

    @Nullable
    public Long getLastModified() {
        return lastModified;
    }

    @Nullable
    public LocaleMap getLocaleMap() {
        return localeMap;
    }

    @Nullable
    public LocaleMap getLocaleStrMap() {
        return localeStrMap;
    }

    /**
     * Keys are upper-cased macro names. Values are the parsed PS modifier lists; entries that
     * failed to parse are absent.
     */
    @NotNull
    public Map<String, ModifierList<PSModifierEnum>> getMacros() {
        return macros;
    }

    @Nullable
    public Size getMaxPix() {
        return maxPix;
    }

    @Nullable
    public Long getNonImgExpiration() {
        return nonImgExpiration;
    }

    @Nullable
    public Double getPrintResolution() {
        return printResolution;
    }

    /**
     * A read-only view over the source object's profile map.
     */
    @NotNull
    public Map<String, IccProfile> getProfiles() {
        return profiles;
    }

    @Nullable
    public String getPublishInfo() {
        return publishInfo;
    }

    @Nullable
    public RenderIntentEnum getRenderIntent() {
        return renderIntent;
    }

    @Nullable
    public ResModeSpec getResamplingMode() {
        return resamplingMode;
    }

    @Nullable
    public Double getResamplingPrefilter() {
        return resamplingPrefilter;
    }

    @Nullable
    public Double getResolution() {
        return resolution;
    }

    /**
     * Also the only value shown by toString() and the base of the throttle key for macro warnings.
     */
    @NotNull
    public String getRootId() {
        return rootId;
    }

    @NotNull
    public AbstractPath getRootPath() {
        return rootPath;
    }

    @Nullable
    public String getRootUrl() {
        return rootUrl;
    }

    /**
     * A read-only view over the source rule list.
     */
    @NotNull
    public List<Rule> getRules() {
        return rules;
    }

    @Nullable
    public String getSavePath() {
        return savePath;
    }

    @Nullable
    public ScaleModeSpec getScaleMode() {
        return scaleMode;
    }

    @Nullable
    public Long getSourceTimeStamp() {
        return sourceTimeStamp;
    }

    @NotNull
    public AbstractPath getStaticContentRootPath() {
        return staticContentRootPath;
    }

    @Nullable
    public Boolean getSynthesizeFontStyles() {
        return synthesizeFontStyles;
    }

    @Nullable
    public Color getThumbBgColor() {
        return thumbBgColor;
    }

    @Nullable
    public Double getThumbHalign() {
        return thumbHalign;
    }

    @Nullable
    public Double getThumbResolution() {
        return thumbResolution;
    }

    @Nullable
    public ThumbTypeEnum getThumbType() {
        return thumbType;
    }

    @Nullable
    public Double getThumbValign() {
        return thumbValign;
    }

    /**
     * The stored list itself, which may be null and is not wrapped against modification.
     */
    @Nullable
    public List<String> getTrustedDomains() {
        return trustedDomains;
    }

    @Nullable
    public Boolean getUseLastModified() {
        return useLastModified;
    }

    @Nullable
    public Boolean getUseRequestLock() {
        return useRequestLock;
    }

    @Nullable
    public Boolean getUseRequestObfuscation() {
        return useRequestObfuscation;
    }

    @Nullable
    public String getWatermark() {
        return watermark;
    }

    @Nullable
    public Long getMaxFXGBitmapPix() {
        return maxFXGBitmapPix;
    }

    @Nullable
    public List<IPAddressFilter> getClientAddressFilter() {
        return clientAddressFilter;
    }

    @Nullable
    public Boolean getIrUseCatalogService() {
        return irUseCatalogService;
    }

    /**
     * Keys are upper-cased macro names. Values are the parsed IR modifier lists; entries that
     * failed to parse are absent.
     */
    @NotNull
    public Map<String, ModifierList<IRModifierEnum>> getIrMacros() {
        return irMacros;
    }

    @Nullable
    public FmtSpec getFormat() {
        return format;
    }

    @Nullable
    public String getMaterialClass() {
        return materialClass;
    }

    @Nullable
    public Integer getMaterialIllum() {
        return materialIllum;
    }

    @Nullable
    public Double getMaterialResolution() {
        return materialResolution;
    }

    @Nullable
    public String getMaterialRenderSettings() {
        return materialRenderSettings;
    }

    @Nullable
    public MaterialSharpenEnum getMaterialSharpen() {
        return materialSharpen;
    }

    @Nullable
    public ObjectSelFailEnum getOnFailObj() {
        return onFailObj;
    }

    @Nullable
    public ObjectSelFailEnum getOnFailSel() {
        return onFailSel;
    }

    @Nullable
    public Boolean getSharpen() {
        return sharpen;
    }

    @Nullable
    public Boolean getShowOverlapObjs() {
        return showOverlapObjs;
    }

    @Nullable
    public ImageEncodingEnum getTiffEncoding() {
        return tiffEncoding;
    }

    @Nullable
    public ResModeSpec getIrResamplingMode() {
        return irResamplingMode;
    }

    @Nullable
    public String getIrErrorImage() {
        return irErrorImage;
    }

    @NotNull
    public AbstractPath getIrRootPath() {
        return irRootPath;
    }

    @Nullable
    public AbstractPath getIrIccProfilePath() {
        return irIccProfilePath;
    }

    @Nullable
    public AbstractPath getIrVignettePath() {
        return irVignettePath;
    }

    @NotNull
    public Option<String> getHttpFlashStreamingContext() {
        return httpFlashStreamingContext;
    }

    @NotNull
    public Option<String> getHttpAppleStreamingContext() {
        return httpAppleStreamingContext;
    }

    @NotNull
    public Option<String> getRtmpStreamingContext() {
        return rtmpStreamingContext;
    }

    @NotNull
    public Option<InvertibleEnumSet<ObjectTypeEnum>> getAllowDirectAccess() {
        return allowDirectAccess;
    }

    @NotNull
    public Option<Boolean> getApplyEffectMask() {
        return applyEffectMask;
    }

    @Nullable private final Boolean allowDirectUrls;
    @Nullable private final Boolean remoteImageValidation;
    @Nullable private final Color bgColor;
    @Nullable private final Boolean catalogBasedValidation;
    private final long compileTimeStamp;
    @Nullable private final Long defaultExpiration;
    @Nullable private final String defaultExt;
    @Nullable private final String defaultFont;
    @Nullable private final String defaultImage;
    @Nullable private final DefaultImageModeSpec defaultImageMode;
    @Nullable private final String defaultLocale;
    @NotNull private final Option<String> globalLocale;
    @Nullable private final Size defaultPix;
    @NotNull private final Map<ColorSpaceEnum, String> defaultProfiles;
    @NotNull private final Map<ColorSpaceEnum, String> defaultSourceProfiles;
    @Nullable private final Size defaultThumbPix;
    @Nullable private final DigimarcId digimarcId;
    @Nullable private final DigimarcInfo digimarcInfo;
    @Nullable private final ErrorDetailEnum errorDetail;
    @Nullable private final String errorImage;
    @Nullable private final Long expiration;
    @NotNull private final Map<FontId, FontSpec> fonts;
    @Nullable private final Boolean fullMatch;
    @Nullable private final Boolean iccBlackPointCompensation;
    @Nullable private final Boolean iccDither;
    @Nullable private final Boolean ignoreLeadingAndTrailingParagraphs;
    @Nullable private final Boolean isTrial;
    @Nullable private final JpegQualitySpec jpegQuality;
    @Nullable private final Long lastModified;
    @Nullable private final LocaleMap localeMap;
    @Nullable private final LocaleMap localeStrMap;
    @NotNull private final Map<String, ModifierList<PSModifierEnum>> macros;
    @Nullable private final Size maxPix;
    @Nullable private final Long nonImgExpiration;
    @Nullable private final Double printResolution;
    @NotNull private final Map<String, IccProfile> profiles;
    @Nullable private final String publishInfo;
    @Nullable private final RenderIntentEnum renderIntent;
    @Nullable private final ResModeSpec resamplingMode;
    @Nullable private final Double resamplingPrefilter;
    @Nullable private final Double resolution;
    @NotNull private final String rootId;
    @NotNull private final AbstractPath rootPath;
    @Nullable private final String rootUrl;
    @NotNull private final List<Rule> rules;
    @Nullable private final String savePath;
    @Nullable private final ScaleModeSpec scaleMode;
    @Nullable private final Long sourceTimeStamp;
    @NotNull private final AbstractPath staticContentRootPath;
    @Nullable private final Boolean synthesizeFontStyles;
    @Nullable private final Color thumbBgColor;
    @Nullable private final Double thumbHalign;
    @Nullable private final Double thumbResolution;
    @Nullable private final ThumbTypeEnum thumbType;
    @Nullable private final Double thumbValign;
    @Nullable private final List<String> trustedDomains;
    @Nullable private final Boolean useLastModified;
    @Nullable private final Boolean useRequestLock;
    @Nullable private final Boolean useRequestObfuscation;
    @Nullable private final String watermark;
    @Nullable private final Long maxFXGBitmapPix;
    @Nullable private final List<IPAddressFilter> clientAddressFilter;
    @Nullable private final Boolean irUseCatalogService;
    @NotNull private final Map<String, ModifierList<IRModifierEnum>> irMacros;
    @Nullable private final FmtSpec format;
    @Nullable private final String materialClass;
    @Nullable private final Integer materialIllum;
    @Nullable private final Double materialResolution;
    @Nullable private final String materialRenderSettings;
    @Nullable private final MaterialSharpenEnum materialSharpen;
    @Nullable private final ObjectSelFailEnum onFailObj;
    @Nullable private final ObjectSelFailEnum onFailSel;
    @Nullable private final Boolean sharpen;
    @Nullable private final Boolean showOverlapObjs;
    @Nullable private final ImageEncodingEnum tiffEncoding;
    @Nullable private final ResModeSpec irResamplingMode;
    @Nullable private final String irErrorImage;
    @NotNull private final AbstractPath irRootPath;
    @Nullable private final AbstractPath irIccProfilePath;
    @Nullable private final AbstractPath irVignettePath;
    @NotNull private final Option<String> httpFlashStreamingContext;
    @NotNull private final Option<String> httpAppleStreamingContext;
    @NotNull private final Option<String> rtmpStreamingContext;
    @NotNull private final Option<InvertibleEnumSet<ObjectTypeEnum>> allowDirectAccess;
    @NotNull private final Option<Boolean> applyEffectMask;
    /**
     * Primitive flags, so the source must supply a value and these getters never return null.
     */
    private final boolean useDatabase;
    private final boolean autosyncEnabled;

    @Override
    @NotNull
    public String toString() {
        // Shows only the root id. A catalog with root id "x" prints as CatalogAttributes('x').
        return "CatalogAttributes('" + rootId + "')";
    }

    public boolean getUseDatabase() {
        return useDatabase;
    }

    public boolean getAutosyncEnabled() {
        return autosyncEnabled;
    }

    /**
     * Returns one shared converter instance. This is the way code outside the package obtains
     * instances, since the constructor is package-private.
     */
    public static OneWayConverter<com.weldezo.is.catalog.CatalogAttributes, CatalogAttributes> catalogAttributesConverter() {
        return CONVERTER;
    }

    /**
     * Stateless anonymous converter whose convert simply runs the constructor. Macro parse
     * failures are handled inside the constructor and are not thrown from here.
     */
    private static final OneWayConverter<com.weldezo.is.catalog.CatalogAttributes, CatalogAttributes> CONVERTER =
            new OneWayConverter<com.weldezo.is.catalog.CatalogAttributes, CatalogAttributes>(
                    com.weldezo.is.catalog.CatalogAttributes.class, CatalogAttributes.class) {
                @Override
                @NotNull
                public CatalogAttributes convert(@NotNull com.weldezo.is.catalog.CatalogAttributes src) throws ConversionException {
                    return new CatalogAttributes(src);
                }
            };

    /**
     * Does nothing for an empty list. Otherwise it logs one WARNING per kept entry, but only if
     * the throttle allows it for this key, then stamps the time and checks the map's size.
     */
    private static void logInvalidMacroEntries(
            @NotNull List<InvalidMacroEntry> invalidMacroEntries, @NotNull String rootId, boolean isIRMacro) {
        if (!invalidMacroEntries.isEmpty()) {
            String rootIdToUse = rootId;
            // The suffix keeps IR and PS throttling apart. Root id "cat" gives key "cat (IR)" for
            // IR macros.
            if (isIRMacro) {
                rootIdToUse = rootId + " (IR)";
            }
            // When this returns false, all entries of this batch go unlogged; they are not kept
            // for later.
            if (shouldLogInvalidMacroEntries(rootIdToUse)) {
                for (InvalidMacroEntry entry : invalidMacroEntries) {
                    // The message joins the catalog key, the raw macro key and value, and the
                    // conversion exception's message.
                    LOGGER.log(Level.WARNING, "skipping invalid macro entry. catalog: " + rootIdToUse
                            + " key: " + entry.getKey() + " value: " + entry.getValue()
                            + " exception: " + entry.getConversionException().getMessage());
                }
                // replace updates only a key that is present. shouldLogInvalidMacroEntries already
                // stored the time for a first-seen key, so this refreshes the time for a key
                // logged before. If the map was cleared in between, nothing is stored.
                LAST_LOGGED_BY_ROOT_ID.replace(rootIdToUse, System.currentTimeMillis());
                // The size is checked only after a logged batch, so the map can only grow past the
                // limit by keys added in the throttle check.
                checkMapSize();
            }
        }
    }

    /**
     * For a key not yet present, putIfAbsent stores the current time and returns null, which
     * allows logging. For a known key, logging is allowed only when more than an hour has passed.
     * If the last log was at t=0, then at t=3,600,001 ms the result is true, and at exactly
     * 3,600,000 ms it is false. This method does not update a known key's time; its caller does.
     */
    private static boolean shouldLogInvalidMacroEntries(@NotNull String rootId) {
        long currentTime = System.currentTimeMillis();
        Long lastLogged = LAST_LOGGED_BY_ROOT_ID.putIfAbsent(rootId, currentTime);
        if (lastLogged == null) {
            return true;
        }
        return currentTime - lastLogged > ONE_HOUR;
    }

    /**
     * Clears every key rather than evicting old ones, which drops all throttling history in one
     * step once the map holds more than 100000 keys.
     */
    private static void checkMapSize() {
        if (LAST_LOGGED_BY_ROOT_ID.size() > MAX_ROOT_IDS) {
            LOGGER.log(Level.WARNING, "clearing invalid macro entry map since it grew too large");
            LAST_LOGGED_BY_ROOT_ID.clear();
        }
    }
}
