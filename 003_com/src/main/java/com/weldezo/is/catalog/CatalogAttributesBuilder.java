/*
 * Gathers the settings of one catalog in public fields and turns them into a CatalogAttributesBean
 * through getProduct; with Adapter it also serves as the JAXB form of a catalog. Adapter.marshal
 * copies a CatalogAttributes back field by field and turns its optional values into null, while
 * unmarshal builds a bean from a received builder. The nested adapters give trustedDomains,
 * clientAddressFilter and allowDirectAccess a comma-separated settings text on the wire and parse
 * that text on the way in. Most settings are wrapper types that start as null, while the maps
 * start empty and the root paths start at the current directory.
 */
package com.weldezo.is.catalog;

import com.weldezo.is.catalog.fid.SourceSpec;
import com.weldezo.is.catalog.service.schema.FontSpec;
import com.weldezo.is.catalog.util.IPAddressFilter;
import com.weldezo.is.catalog.util.IPAddressFilterParser;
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
import com.weldezo.is.util.ClassUtil;
import com.weldezo.is.util.Factory;
import com.weldezo.is.util.Size;
import com.weldezo.is.util.collections.CollectionUtil;
import com.weldezo.is.util.collections.InvertibleEnumSet;
import com.weldezo.is.util.text.Parser;
import com.weldezo.is.util.text.ParserUtil;
import com.weldezo.is.util.text.ParsingException;
import com.weldezo.is.util.text.parsers.ListParser;
import com.weldezo.is.util.xml.NullSafeXmlAdapter;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The settings of one catalog while they are gathered, and its wire form; getProduct() makes the CatalogAttributesBean,
 * which takes the maps and lists as they are. The streaming contexts, allowDirectAccess and
 * applyEffectMask are plain values here (null: unset) and options in the bean. On the wire the
 * lists and allowDirectAccess are their settings text.
 */
@XmlType(name = "catalogAttributes")
public class CatalogAttributesBuilder implements Factory<CatalogAttributesBean> {
    public Boolean allowDirectUrls;
    public Boolean remoteImageValidation;
    public Color bgColor;
    public Boolean catalogBasedValidation;
    /**
     * Primitive, so it has no unset state and defaults to 0; Adapter.marshal copies it as is.
     */
    public long compileTimeStamp;
    public Long defaultExpiration;
    public String defaultExt;
    public String defaultFont;
    public String defaultImage;
    public DefaultImageModeSpec defaultImageMode;
    public String defaultLocale;
    public Size defaultPix;
    /**
     * Starts empty rather than null, so profiles can be added per color space without a null
     * check; Adapter.marshal replaces it with the source's map.
     */
    @NotNull public Map<ColorSpaceEnum, String> defaultProfiles = CollectionUtil.enumMap(ColorSpaceEnum.class);
    @NotNull public Map<ColorSpaceEnum, String> defaultSourceProfiles = CollectionUtil.enumMap(ColorSpaceEnum.class);
    public Size defaultThumbPix;
    public DigimarcId digimarcId;
    public DigimarcInfo digimarcInfo;
    public ErrorDetailEnum errorDetail;
    public String errorImage;
    public Long expiration;
    /**
     * fonts, macros and irMacros start as empty maps, and Adapter.marshal replaces each of them
     * with what the matching getter returns, without copying.
     */
    @NotNull public Map<FontId, FontSpec> fonts = CollectionUtil.hashMap();
    public Boolean fullMatch;
    public Boolean iccBlackPointCompensation;
    public Boolean iccDither;
    public Boolean ignoreLeadingAndTrailingParagraphs;
    public Boolean isTrial;
    public JpegQualitySpec jpegQuality;
    public Long lastModified;
    public LocaleMap localeMap;
    public LocaleMap localeStrMap;
    @NotNull public Map<String, String> macros = CollectionUtil.hashMap();
    public Size maxPix;
    public Long nonImgExpiration;
    public Double printResolution;
    /** transient: not in the JAXB form, profiles are published on their own (PublishedProfile); the lookup service carries them. */
    @NotNull public transient Map<String, IccProfile> profiles = CollectionUtil.hashMap();
    public String publishInfo;
    /**
     * Starts as Collections.emptyList(), which is immutable, so assign a new list instead of
     * adding to it. Adapter.marshal never sets it, so a marshalled builder carries no record
     * sources.
     */
    @NotNull public List<SourceSpec> recordSources = Collections.emptyList();
    @XmlTransient @NotNull public Map<String, CatalogRecord> records = CollectionUtil.hashMap();
    public RenderIntentEnum renderIntent;
    public ResModeSpec resamplingMode;
    public Double resamplingPrefilter;
    public Double resolution;
    @NotNull public String rootId = "";
    /**
     * rootPath, staticContentRootPath and irRootPath default to the current directory, not null.
     */
    @NotNull public AbstractPath rootPath = AbstractPath.CURRENT_DIR;
    public String rootUrl;
    @NotNull public List<Rule> rules = CollectionUtil.arrayListOf();
    public String savePath;
    public ScaleModeSpec scaleMode;
    public File sourceFile;
    public Long sourceTimeStamp;
    @NotNull public AbstractPath staticContentRootPath = AbstractPath.CURRENT_DIR;
    public Boolean synthesizeFontStyles;
    public Color thumbBgColor;
    public Double thumbHalign;
    public Double thumbResolution;
    public ThumbTypeEnum thumbType;
    public Double thumbValign;
    /**
     * Read and written as one comma-separated string through TrustedDomainsAdapter, such as
     * "a.com,b.com".
     */
    @XmlJavaTypeAdapter(type = String.class, value = TrustedDomainsAdapter.class)
    public List<String> trustedDomains;
    public Boolean useLastModified;
    public Boolean useRequestLock;
    public Boolean useRequestObfuscation;
    public String watermark;
    public Long maxFXGBitmapPix;
    /**
     * Written as comma-separated filters, and parsed item by item by the IP address filter parser
     * through ClientAddressFilterAdapter.
     */
    @XmlJavaTypeAdapter(type = String.class, value = ClientAddressFilterAdapter.class)
    public List<IPAddressFilter> clientAddressFilter;
    public Boolean irUseCatalogService;
    @NotNull public Map<String, String> irMacros = CollectionUtil.hashMap();
    public FmtSpec format;
    public String materialClass;
    public Integer materialIllum;
    public Double materialResolution;
    public String materialRenderSettings;
    public MaterialSharpenEnum materialSharpen;
    public ObjectSelFailEnum onFailObj;
    public ObjectSelFailEnum onFailSel;
    public Boolean sharpen;
    public Boolean showOverlapObjs;
    public ImageEncodingEnum tiffEncoding;
    public ResModeSpec irResamplingMode;
    public String irErrorImage;
    @NotNull public AbstractPath irRootPath = AbstractPath.CURRENT_DIR;
    public AbstractPath irIccProfilePath;
    public AbstractPath irVignettePath;
    /**
     * The three streaming contexts are plain strings here, with null for unset; Adapter.marshal
     * takes them from the attributes' optional getters through orNull.
     */
    public String httpFlashStreamingContext;
    public String httpAppleStreamingContext;
    public String rtmpStreamingContext;
    /**
     * Wire text such as "IS,STATIC" or "!FXG", parsed by AllowDirectAccessAdapter.PARSER.
     */
    @XmlJavaTypeAdapter(type = String.class, value = AllowDirectAccessAdapter.class)
    public InvertibleEnumSet<ObjectTypeEnum> allowDirectAccess;
    public Boolean applyEffectMask;
    /**
     * Primitive, so it defaults to false, while autosyncEnabled starts as true; a builder that
     * never sets autosyncEnabled keeps autosync on.
     */
    public boolean useDatabase;
    @NotNull public boolean autosyncEnabled = true;

    @Override
    @NotNull
    public CatalogAttributesBean getProduct() {
        // Each call constructs a new CatalogAttributesBean and passes it this builder itself, not
        // a copy.
        return new CatalogAttributesBean(this);
    }

    /**
     * The wire form of a catalog (the catalog lookup service hands catalogs on as builders). The
     * records stay behind: lookups fetch them one by one.
     */
    public static class Adapter extends XmlAdapter<CatalogAttributesBuilder, CatalogAttributes> {
        @Override
        @Nullable
        public CatalogAttributes unmarshal(@Nullable CatalogAttributesBuilder v) {
            // A null builder maps to null. Otherwise the received builder becomes a bean through
            // getProduct, so settings read by JAXB take the same path as gathered ones.
            return v == null ? null : v.getProduct();
        }

        @Override
        @Nullable
        public CatalogAttributesBuilder marshal(@Nullable CatalogAttributes v) {
            // Null attributes give a null builder, which matches unmarshal.
            if (v == null) {
                return null;
            }
            // Starts from a fresh builder, so the fields not assigned below, records and
            // recordSources, keep their empty defaults.
            CatalogAttributesBuilder result = new CatalogAttributesBuilder();
            result.allowDirectUrls = v.getAllowDirectUrls();
            result.remoteImageValidation = v.getRemoteImageValidation();
            result.bgColor = v.getBgColor();
            result.catalogBasedValidation = v.getCatalogBasedValidation();
            result.compileTimeStamp = v.getCompileTimeStamp();
            result.defaultExpiration = v.getDefaultExpiration();
            result.defaultExt = v.getDefaultExt();
            result.defaultFont = v.getDefaultFont();
            result.defaultImage = v.getDefaultImage();
            result.defaultImageMode = v.getDefaultImageMode();
            result.defaultLocale = v.getDefaultLocale();
            result.defaultPix = v.getDefaultPix();
            // Maps and lists are assigned as the getters return them; this code makes no copies.
            result.defaultProfiles = v.getDefaultProfiles();
            result.defaultSourceProfiles = v.getDefaultSourceProfiles();
            result.defaultThumbPix = v.getDefaultThumbPix();
            result.digimarcId = v.getDigimarcId();
            result.digimarcInfo = v.getDigimarcInfo();
            result.errorDetail = v.getErrorDetail();
            result.errorImage = v.getErrorImage();
            result.expiration = v.getExpiration();
            result.fonts = v.getFonts();
            result.fullMatch = v.getFullMatch();
            result.iccBlackPointCompensation = v.getIccBlackPointCompensation();
            result.iccDither = v.getIccDither();
            result.ignoreLeadingAndTrailingParagraphs = v.getIgnoreLeadingAndTrailingParagraphs();
            result.isTrial = v.getIsTrial();
            result.jpegQuality = v.getJpegQuality();
            result.lastModified = v.getLastModified();
            result.localeMap = v.getLocaleMap();
            result.localeStrMap = v.getLocaleStrMap();
            result.macros = v.getMacros();
            result.maxPix = v.getMaxPix();
            result.nonImgExpiration = v.getNonImgExpiration();
            result.printResolution = v.getPrintResolution();
            result.profiles = v.getProfiles();
            result.publishInfo = v.getPublishInfo();
            result.renderIntent = v.getRenderIntent();
            result.resamplingMode = v.getResamplingMode();
            result.resamplingPrefilter = v.getResamplingPrefilter();
            result.resolution = v.getResolution();
            result.rootId = v.getRootId();
            result.rootPath = v.getRootPath();
            result.rootUrl = v.getRootUrl();
            result.rules = v.getRules();
            result.savePath = v.getSavePath();
            result.scaleMode = v.getScaleMode();
            result.sourceFile = v.getSourceFile();
            result.sourceTimeStamp = v.getSourceTimeStamp();
            result.staticContentRootPath = v.getStaticContentRootPath();
            result.synthesizeFontStyles = v.getSynthesizeFontStyles();
            result.thumbBgColor = v.getThumbBgColor();
            result.thumbHalign = v.getThumbHalign();
            result.thumbResolution = v.getThumbResolution();
            result.thumbType = v.getThumbType();
            result.thumbValign = v.getThumbValign();
            result.trustedDomains = v.getTrustedDomains();
            result.useLastModified = v.getUseLastModified();
            result.useRequestLock = v.getUseRequestLock();
            result.useRequestObfuscation = v.getUseRequestObfuscation();
            result.watermark = v.getWatermark();
            result.maxFXGBitmapPix = v.getMaxFXGBitmapPix();
            result.clientAddressFilter = v.getClientAddressFilter();
            result.irUseCatalogService = v.getIrUseCatalogService();
            result.irMacros = v.getIrMacros();
            result.format = v.getFormat();
            result.materialClass = v.getMaterialClass();
            result.materialIllum = v.getMaterialIllum();
            result.materialResolution = v.getMaterialResolution();
            result.materialRenderSettings = v.getMaterialRenderSettings();
            result.materialSharpen = v.getMaterialSharpen();
            result.onFailObj = v.getOnFailObj();
            result.onFailSel = v.getOnFailSel();
            result.sharpen = v.getSharpen();
            result.showOverlapObjs = v.getShowOverlapObjs();
            result.tiffEncoding = v.getTiffEncoding();
            result.irResamplingMode = v.getIrResamplingMode();
            result.irErrorImage = v.getIrErrorImage();
            result.irRootPath = v.getIrRootPath();
            result.irIccProfilePath = v.getIrIccProfilePath();
            result.irVignettePath = v.getIrVignettePath();
            // These getters return optional values; orNull turns an unset one into null, which is
            // how these builder fields mark unset.
            result.httpFlashStreamingContext = v.getHttpFlashStreamingContext().orNull();
            result.httpAppleStreamingContext = v.getHttpAppleStreamingContext().orNull();
            result.rtmpStreamingContext = v.getRtmpStreamingContext().orNull();
            result.allowDirectAccess = v.getAllowDirectAccess().orNull();
            result.applyEffectMask = v.getApplyEffectMask().orNull();
            result.useDatabase = v.getUseDatabase();
            // autosyncEnabled is overwritten too, so its true default holds only for builders that
            // marshal did not make.
            result.autosyncEnabled = v.getAutosyncEnabled();
            return result;
        }
    }

    /**
     * A list as the settings give it: its items comma separated.
     */
    public abstract static class ListAdapter<T> extends NullSafeXmlAdapter<String, List<T>> {
        /**
         * Parses the whole comma-separated text into a list; each concrete adapter supplies it.
         */
        @NotNull
        private final Parser<List<T>> parser;

        protected ListAdapter(@NotNull Parser<List<T>> parser) {
            // Passes the wire type String and the bound type List, cast to List<T> to fit the
            // generic parameter.
            super(String.class, ClassUtil.<List<T>>genericCast(List.class, null));
            this.parser = parser;
        }

        @Override
        @NotNull
        protected String doMarshal(@NotNull List<T> v) {
            StringBuilder result = new StringBuilder();
            // Items are joined by their text with commas and no spaces: [a.com, b.com] gives
            // "a.com,b.com", and an empty list gives the empty string.
            for (int i = 0; i < v.size(); i++) {
                result.append(i == 0 ? "" : ",").append(v.get(i));
            }
            return result.toString();
        }

        @Override
        @NotNull
        protected List<T> doUnmarshal(@NotNull String v) throws ParsingException {
            // Reading goes through the parser, so the joined text from doMarshal must parse back
            // into equal items for a value to round-trip.
            return parser.parse(v);
        }
    }

    public static class TrustedDomainsAdapter extends ListAdapter<String> {
        public TrustedDomainsAdapter() {
            // The items are plain strings taken from the comma-separated text.
            super(ParserUtil.stringListParser());
        }
    }

    public static class ClientAddressFilterAdapter extends ListAdapter<IPAddressFilter> {
        public ClientAddressFilterAdapter() {
            // ListParser turns the IP address filter parser into a parser for the whole
            // comma-separated list.
            super(ListParser.listParser(IPAddressFilterParser.ipAddressFilterParser()));
        }
    }

    /**
     * allowDirectAccess as the settings give it: "IS,STATIC", or "!FXG" for all types but FXG.
     */
    public static class AllowDirectAccessAdapter extends NullSafeXmlAdapter<String, InvertibleEnumSet<ObjectTypeEnum>> {
        public static final Parser<InvertibleEnumSet<ObjectTypeEnum>> PARSER = new Parser<InvertibleEnumSet<ObjectTypeEnum>>() {
            @Override
            @NotNull
            public InvertibleEnumSet<ObjectTypeEnum> parse(@NotNull String value) throws ParsingException {
                // A leading exclamation mark inverts the set. "!FXG" parses FXG as the listed type
                // with inverted true, meaning every type but FXG, while "IS,STATIC" gives IS and
                // STATIC uninverted.
                boolean inverted = value.startsWith("!");
                List<ObjectTypeEnum> types = CollectionUtil.list();
                for (String type : ParserUtil.stringListParser().parse(inverted ? value.substring(1) : value)) {
                    types.add(ParserUtil.enumParser(ObjectTypeEnum.class, false).parse(type));
                }
                return InvertibleEnumSet.invertibleEnumSet(ObjectTypeEnum.class, types, inverted);
            }
        };

        /**
         * The no-argument constructor lets JAXB create the adapter from the annotation on
         * allowDirectAccess.
         */
        public AllowDirectAccessAdapter() {
            super(String.class, ClassUtil.<InvertibleEnumSet<ObjectTypeEnum>>genericCast(InvertibleEnumSet.class, null));
        }

        @Override
        @NotNull
        protected String doMarshal(@NotNull InvertibleEnumSet<ObjectTypeEnum> v) {
            // doUnmarshal reads this text back with PARSER, so InvertibleEnumSet.toString must
            // give the "IS,STATIC" or "!FXG" form for values to round-trip.
            return v.toString();
        }

        @Override
        @NotNull
        protected InvertibleEnumSet<ObjectTypeEnum> doUnmarshal(@NotNull String v) throws ParsingException {
            return PARSER.parse(v);
        }
    }
}
