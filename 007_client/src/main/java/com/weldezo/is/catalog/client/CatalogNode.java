/*
 * Wraps one catalog's attributes and answers each Catalog query by combining this node's own
 * setting with its parent's; the node built without a parent stands as the root. The constructor
 * resolves the path, both macro maps, the ICC profiles and the fonts once and keeps them. Most
 * other getters resolve on every call by recursing through parent, passing the node's own value
 * first and the parent's result as the fallback to the CatalogUtil helpers. Record lookups go to
 * the shared helper together with the root and this node. The package-private getters supply
 * settings that records of this catalog fall back on.
 */
package com.weldezo.is.catalog.client;

import com.weldezo.is.catalog.util.IPAddressFilter;
import com.weldezo.is.catalog.util.ObjectTypeEnum;
import com.weldezo.is.catalog.util.localization.LocaleMap;
import com.weldezo.is.provider.ErrorDetailEnum;
import com.weldezo.is.provider.IRModifierEnum;
import com.weldezo.is.provider.JpegQualitySpec;
import com.weldezo.is.provider.ModifierList;
import com.weldezo.is.provider.PSModifierEnum;
import com.weldezo.is.provider.ThumbTypeEnum;
import com.weldezo.is.provider.catalog.Catalog;
import com.weldezo.is.provider.catalog.CatalogException;
import com.weldezo.is.provider.catalog.ObjectRecord;
import com.weldezo.is.provider.ruleset.Rule;
import com.weldezo.is.sleng.Color;
import com.weldezo.is.sleng.ColorSpaceEnum;
import com.weldezo.is.sleng.DefaultImageModeSpec;
import com.weldezo.is.sleng.DigimarcId;
import com.weldezo.is.sleng.DigimarcInfo;
import com.weldezo.is.sleng.FontId;
import com.weldezo.is.sleng.FontSpec;
import com.weldezo.is.sleng.IccProfile;
import com.weldezo.is.sleng.RenderIntentEnum;
import com.weldezo.is.sleng.ResModeSpec;
import com.weldezo.is.sleng.ScaleModeSpec;
import com.weldezo.is.util.AbstractPath;
import com.weldezo.is.util.Location;
import com.weldezo.is.util.Size;
import com.weldezo.is.util.callbacks.Option;
import com.weldezo.is.util.collections.InvertibleEnumSet;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.weldezo.is.catalog.client.CatalogUtil.resolveBlankable;
import static com.weldezo.is.catalog.client.CatalogUtil.resolveNullable;

/**
 * A catalog reached from the root (default) catalog: its own settings where it has them, else the
 * root's; its paths lie under the root's path. Records are looked up through the helper relative to
 * this catalog. CatalogRoot is the node without a parent.
 */
public class CatalogNode implements Catalog {
    /**
     * Profiles named without an extension are files "name.icc" under the catalog path.
     */
    private static final String PROFILE_EXT = ".icc";

    /**
     * Null only for the root; every inherited setting is looked up through it, so each chain of
     * fallbacks ends at the node whose parent is null.
     */
    @Nullable
    private final CatalogNode parent;
    @NotNull
    private final CatalogHelper helper;
    @NotNull
    private final CatalogAttributes attributes;
    /**
     * Whether the catalog was reached through the domain's mapping.
     */
    private final boolean domainMapping;
    /**
     * For the root, the attributes' root path as is; for a child, that path resolved against the
     * parent's path in the constructor.
     */
    @NotNull
    private final AbstractPath path;
    /**
     * This node's macros resolved over the parent's macros once at construction; the same map is
     * returned on every call to getMacros.
     */
    @NotNull
    private final Map<String, ModifierList<PSModifierEnum>> macros;
    @NotNull
    private final Map<String, ModifierList<IRModifierEnum>> irMacros;
    /**
     * Profile names mapped to profiles whose paths were resolved against this node's path;
     * getProfile consults this map before deriving a file name.
     */
    @NotNull
    private final Map<String, IccProfile> profiles;
    /**
     * In the root this is an unmodifiable view of the fonts; in a child it is whatever
     * CatalogUtil.resolve returns for the merged maps.
     */
    @NotNull
    private final Map<FontId, FontSpec> fonts;

    /**
     * @param rootCatalog the root catalog, a node made by the same helper
     */
    public CatalogNode(@NotNull Catalog rootCatalog, @NotNull CatalogHelper helper,
                       @NotNull CatalogAttributes attributes, boolean domainMapping) throws CatalogException {
        // The cast requires rootCatalog to be a CatalogNode; any other Catalog makes it throw
        // ClassCastException before a field is set.
        this((CatalogNode) rootCatalog, helper, attributes, domainMapping);
    }

    CatalogNode(@Nullable CatalogNode parent, @NotNull CatalogHelper helper, @NotNull CatalogAttributes attributes,
                boolean domainMapping) throws CatalogException {
        this.parent = parent;
        this.helper = helper;
        this.attributes = attributes;
        this.domainMapping = domainMapping;
        // The root takes its attributes as they stand, while a child merges with the parent's
        // already-resolved fields, so the parent must be fully constructed first.
        if (parent == null) {
            path = attributes.getRootPath();
            macros = attributes.getMacros();
            irMacros = attributes.getIrMacros();
        } else {
            path = CatalogUtil.resolve(attributes.getRootPath(), parent.path);
            macros = CatalogUtil.resolveMacros(attributes.getMacros(), parent.macros);
            irMacros = CatalogUtil.resolveMacros(attributes.getIrMacros(), parent.irMacros);
        }
        // Must follow the assignment of path, because profile and font paths are resolved against
        // this node's path rather than the parent's.
        Map<String, IccProfile> ownProfiles = CatalogUtil.resolvePaths(attributes.getProfiles(), path);
        Map<FontId, FontSpec> ownFonts = CatalogUtil.resolveFontPaths(path, attributes.getFonts());
        profiles = parent == null ? ownProfiles : CatalogUtil.resolve(ownProfiles, parent.profiles);
        // The root's fonts are wrapped in an unmodifiable view, while the root's profiles map is
        // kept exactly as resolvePaths returned it.
        fonts = parent == null ? Collections.unmodifiableMap(ownFonts) : CatalogUtil.resolve(ownFonts, parent.fonts);
    }

    @Override
    @NotNull
    public String getRootId() {
        return attributes.getRootId();
    }

    @Override
    @NotNull
    public Catalog getRoot() {
        // Returns the direct parent, so a node built under another child would report that child
        // as its root.
        return parent == null ? this : parent;
    }

    @Override
    @NotNull
    public AbstractPath getPath() {
        return path;
    }

    @Override
    @NotNull
    public ObjectRecord getRecord(@NotNull String path) throws CatalogException {
        return getRecord(path, null);
    }

    @Override
    @NotNull
    public ObjectRecord getRecord(@NotNull String path, @Nullable ObjectTypeEnum expectedType) throws CatalogException {
        // Passes both the root and this node, so the helper can look up the path relative to this
        // catalog while still reaching the root.
        return helper.lookupRecord(getRoot(), this, path, expectedType);
    }

    @Override
    @NotNull
    public List<Rule> getRules() {
        // Not cached: each call walks up the parent chain and merges the rule lists again.
        return parent == null ? attributes.getRules() : CatalogUtil.resolveList(attributes.getRules(), parent.getRules());
    }

    @Override
    @NotNull
    public Map<String, ModifierList<PSModifierEnum>> getMacros() {
        return macros;
    }

    @Override
    @NotNull
    public Map<String, ModifierList<IRModifierEnum>> getIrMacros() {
        return irMacros;
    }

    /**
     * Empty when neither the catalog nor its parents map locales.
     */
    @Override
    @NotNull
    public LocaleMap getLocaleMap() {
        // This node's map goes first with the parent's resolved map as the fallback; when both end
        // up null the shared empty map is returned instead of null.
        final LocaleMap result = resolveNullable(attributes.getLocaleMap(), parent == null ? null : parent.getLocaleMap());
        return result != null ? result : LocaleMap.EMPTY_LOCALE_MAP;
    }

    /**
     * Empty when neither the catalog nor its parents map locales.
     */
    @Override
    @NotNull
    public LocaleMap getLocaleStrMap() {
        final LocaleMap result = resolveNullable(attributes.getLocaleStrMap(), parent == null ? null : parent.getLocaleStrMap());
        return result != null ? result : LocaleMap.EMPTY_LOCALE_MAP;
    }

    @Override
    @Nullable
    public String getDefaultProfile(@NotNull ColorSpaceEnum colorSpace) throws CatalogException {
        // Looks up the color space's profile name in the merged defaults, then turns that name
        // into a path through profilePath; a color space with no entry gives null.
        return profilePath(getDefaultProfiles().get(colorSpace));
    }

    @Override
    @Nullable
    public String getDefaultSourceProfile(@NotNull ColorSpaceEnum colorSpace) throws CatalogException {
        return profilePath(getDefaultSourceProfiles().get(colorSpace));
    }

    @Override
    @NotNull
    public Set<ObjectTypeEnum> getAllowDirectAccess() {
        Option<InvertibleEnumSet<ObjectTypeEnum>> result = getAllowDirectAccessOption();
        // An undefined option anywhere up the chain ends as an immutable empty set, so callers
        // never receive null.
        return result.isDefined() ? result.get() : Collections.<ObjectTypeEnum>emptySet();
    }

    @Override
    @NotNull
    public List<IPAddressFilter> getClientAddressFilter() {
        List<IPAddressFilter> own = attributes.getClientAddressFilter();
        // A missing own list is replaced by an empty list before merging, so resolveList never
        // receives null from this node.
        List<IPAddressFilter> value = own == null ? Collections.<IPAddressFilter>emptyList() : own;
        return parent == null ? value : CatalogUtil.resolveList(value, parent.getClientAddressFilter());
    }

    @Override
    @NotNull
    public ErrorDetailEnum getErrorDetail() {
        ErrorDetailEnum own = attributes.getErrorDetail();
        // This node's value wins, then the parent's resolved value; only the root falls back to
        // BRIEF, so every chain yields a non-null level.
        return own != null ? own : parent == null ? ErrorDetailEnum.BRIEF : parent.getErrorDetail();
    }

    @Override
    public boolean isObfuscated() {
        return Boolean.TRUE.equals(resolveNullable(attributes.getUseRequestObfuscation(),
                                                   parent == null ? null : parent.attributes.getUseRequestObfuscation()));
    }

    @Override
    public boolean isLocked() {
        return Boolean.TRUE.equals(resolveNullable(attributes.getUseRequestLock(),
                                                   parent == null ? null : parent.attributes.getUseRequestLock()));
    }

    @Override
    public Boolean getIsTrial() {
        // May return null when no node in the chain sets the flag, unlike the two boolean checks
        // above.
        return resolveNullable(attributes.getIsTrial(), parent == null ? null : parent.getIsTrial());
    }

    @Override
    public Boolean getFullMatch() {
        return resolveNullable(attributes.getFullMatch(), parent == null ? null : parent.getFullMatch());
    }

    /**
     * An empty watermark in a catalog turns the root's off.
     */
    @Override
    public String getWatermark() {
        // Uses the blank-aware fallback that the string settings below share, rather than
        // resolveNullable used for the object settings.
        return resolveBlankable(attributes.getWatermark(), parent == null ? null : parent.getWatermark());
    }

    @Override
    public String getSavePath() {
        return resolveBlankable(attributes.getSavePath(), parent == null ? null : parent.getSavePath());
    }

    @Override
    public String getRootUrl() {
        return resolveBlankable(attributes.getRootUrl(), parent == null ? null : parent.getRootUrl());
    }

    @Override
    public String getDefaultLocale() {
        return resolveBlankable(attributes.getDefaultLocale(), parent == null ? null : parent.getDefaultLocale());
    }

    @Override
    public String getDefaultImage() {
        return resolveBlankable(attributes.getDefaultImage(), parent == null ? null : parent.getDefaultImage());
    }

    @Override
    public String getIrErrorImage() {
        return resolveBlankable(attributes.getIrErrorImage(), parent == null ? null : parent.getIrErrorImage());
    }

    @Override
    public Size getMaxPix() {
        return resolveNullable(attributes.getMaxPix(), parent == null ? null : parent.getMaxPix());
    }

    @Override
    public Size getDefaultPix() {
        return resolveNullable(attributes.getDefaultPix(), parent == null ? null : parent.getDefaultPix());
    }

    @Override
    public Size getDefaultThumbPix() {
        return resolveNullable(attributes.getDefaultThumbPix(), parent == null ? null : parent.getDefaultThumbPix());
    }

    @Override
    public Long getDefaultExpiration() {
        return resolveNullable(attributes.getDefaultExpiration(), parent == null ? null : parent.getDefaultExpiration());
    }

    @Override
    public Long getNonImgExpiration() {
        return resolveNullable(attributes.getNonImgExpiration(), parent == null ? null : parent.getNonImgExpiration());
    }

    @Override
    public JpegQualitySpec getJpegQuality() {
        return resolveNullable(attributes.getJpegQuality(), parent == null ? null : parent.getJpegQuality());
    }

    @Override
    public ResModeSpec getResamplingMode() {
        return resolveNullable(attributes.getResamplingMode(), parent == null ? null : parent.getResamplingMode());
    }

    @Override
    public Double getResamplingPrefilter() {
        return resolveNullable(attributes.getResamplingPrefilter(), parent == null ? null : parent.getResamplingPrefilter());
    }

    @Override
    public Boolean getUseLastModified() {
        return resolveNullable(attributes.getUseLastModified(), parent == null ? null : parent.getUseLastModified());
    }

    @Override
    public Boolean getCatalogBasedValidation() {
        return resolveNullable(attributes.getCatalogBasedValidation(),
                               parent == null ? null : parent.getCatalogBasedValidation());
    }

    @Override
    public RenderIntentEnum getRenderIntent() {
        return resolveNullable(attributes.getRenderIntent(), parent == null ? null : parent.getRenderIntent());
    }

    @Override
    public Boolean getIccBlackPointCompensation() {
        return resolveNullable(attributes.getIccBlackPointCompensation(),
                               parent == null ? null : parent.getIccBlackPointCompensation());
    }

    @Override
    public Boolean getIccDither() {
        return resolveNullable(attributes.getIccDither(), parent == null ? null : parent.getIccDither());
    }

    @Override
    public Boolean getAllowDirectUrls() {
        return resolveNullable(attributes.getAllowDirectUrls(), parent == null ? null : parent.getAllowDirectUrls());
    }

    @Override
    public Boolean getRemoteImageValidation() {
        return resolveNullable(attributes.getRemoteImageValidation(),
                               parent == null ? null : parent.getRemoteImageValidation());
    }

    @Override
    public Option<String> getHttpFlashStreamingContext() {
        Option<String> own = attributes.getHttpFlashStreamingContext();
        // The parent's option is computed as an argument even when this node's own option is
        // defined, since Java evaluates it before orElse runs.
        return parent == null ? own : own.orElse(parent.getHttpFlashStreamingContext());
    }

    @Override
    public Option<String> getHttpAppleStreamingContext() {
        Option<String> own = attributes.getHttpAppleStreamingContext();
        return parent == null ? own : own.orElse(parent.getHttpAppleStreamingContext());
    }

    @Override
    public Option<String> getRtmpStreamingContext() {
        Option<String> own = attributes.getRtmpStreamingContext();
        return parent == null ? own : own.orElse(parent.getRtmpStreamingContext());
    }

    @Override
    public Boolean getSynthesizeFontStyles() {
        return resolveNullable(attributes.getSynthesizeFontStyles(), parent == null ? null : parent.getSynthesizeFontStyles());
    }

    @Override
    public List<String> getTrustedDomains() {
        return resolveNullable(attributes.getTrustedDomains(), parent == null ? null : parent.getTrustedDomains());
    }

    @Override
    public Boolean getIgnoreLeadingAndTrailingParagraphs() {
        return resolveNullable(attributes.getIgnoreLeadingAndTrailingParagraphs(),
                               parent == null ? null : parent.getIgnoreLeadingAndTrailingParagraphs());
    }

    @Override
    public Color getBgColor() {
        return resolveNullable(attributes.getBgColor(), parent == null ? null : parent.getBgColor());
    }

    @Override
    public Color getThumbBgColor() {
        return resolveNullable(attributes.getThumbBgColor(), parent == null ? null : parent.getThumbBgColor());
    }

    /**
     * Null unless both the horizontal and the vertical alignment are set.
     */
    @Override
    public Location getThumbAlign() {
        // Each axis is resolved separately from this node's and the direct parent's attributes, so
        // the two can come from different nodes: child halign 0.5 with no valign and parent valign
        // 1.0 gives location(0.5, 1.0).
        Double h = resolveNullable(attributes.getThumbHalign(), parent == null ? null : parent.attributes.getThumbHalign());
        Double v = resolveNullable(attributes.getThumbValign(), parent == null ? null : parent.attributes.getThumbValign());
        // If either axis is still null after the fallback, the whole alignment is null.
        return h == null || v == null ? null : Location.location(h, v);
    }

    @Override
    public Option<Boolean> getApplyEffectMask() {
        Option<Boolean> own = attributes.getApplyEffectMask();
        return parent == null ? own : own.orElse(parent.getApplyEffectMask());
    }

    @Override
    public DefaultImageModeSpec getDefaultImageMode() {
        return resolveNullable(attributes.getDefaultImageMode(), parent == null ? null : parent.getDefaultImageMode());
    }

    @Override
    public ScaleModeSpec getScaleMode() {
        return resolveNullable(attributes.getScaleMode(), parent == null ? null : parent.getScaleMode());
    }

    // Settings the records of the catalog fall back on.

    @Nullable
    Double getResolution() {
        return resolveNullable(attributes.getResolution(), parent == null ? null : parent.getResolution());
    }

    @Nullable
    Double getPrintResolution() {
        return resolveNullable(attributes.getPrintResolution(), parent == null ? null : parent.getPrintResolution());
    }

    @Nullable
    Double getThumbResolution() {
        return resolveNullable(attributes.getThumbResolution(), parent == null ? null : parent.getThumbResolution());
    }

    @Nullable
    ThumbTypeEnum getThumbType() {
        return resolveNullable(attributes.getThumbType(), parent == null ? null : parent.getThumbType());
    }

    @Nullable
    DigimarcId getDigimarcId() {
        return resolveNullable(attributes.getDigimarcId(), parent == null ? null : parent.getDigimarcId());
    }

    @Nullable
    DigimarcInfo getDigimarcInfo() {
        return resolveNullable(attributes.getDigimarcInfo(), parent == null ? null : parent.getDigimarcInfo());
    }

    @Nullable
    String getDefaultFont() {
        // Only this node's value is passed; the private helper below supplies the parent's default
        // font as the fallback.
        return resolveNotBlankable(attributes.getDefaultFont());
    }

    @NotNull
    Map<FontId, FontSpec> getFonts() {
        return fonts;
    }

    @NotNull
    Option<String> getGlobalLocale() {
        Option<String> own = attributes.getGlobalLocale();
        return parent == null ? own : own.orElse(parent.getGlobalLocale());
    }

    /**
     * The catalog's profile of that name, else the file "name.icc" (or the name with its extension)
     * under the catalog path.
     */
    @NotNull
    IccProfile getProfile(@NotNull String name) throws CatalogException {
        // A profile named in the catalog wins; otherwise a path is derived from the name and
        // PROFILE_EXT under this node's path and wrapped with an empty Option as the second
        // argument.
        IccProfile result = profiles.get(name);
        return result != null ? result
                : IccProfile.iccProfile(CatalogUtil.derivePath(path, name, PROFILE_EXT), Option.<Long>none());
    }

    @NotNull
    private Map<ColorSpaceEnum, String> getDefaultProfiles() {
        // Recomputed per call by merging this node's defaults over the parent's recursively merged
        // map.
        return parent == null ? attributes.getDefaultProfiles()
                : CatalogUtil.resolve(attributes.getDefaultProfiles(), parent.getDefaultProfiles());
    }

    @NotNull
    private Map<ColorSpaceEnum, String> getDefaultSourceProfiles() {
        return parent == null ? attributes.getDefaultSourceProfiles()
                : CatalogUtil.resolve(attributes.getDefaultSourceProfiles(), parent.getDefaultSourceProfiles());
    }

    @NotNull
    private Option<InvertibleEnumSet<ObjectTypeEnum>> getAllowDirectAccessOption() {
        Option<InvertibleEnumSet<ObjectTypeEnum>> own = attributes.getAllowDirectAccess();
        return parent == null ? own : own.orElse(parent.getAllowDirectAccessOption());
    }

    @Nullable
    private String resolveNotBlankable(@Nullable String value) {
        // The fallback here is always parent.getDefaultFont(), so this helper only fits the
        // default-font setting.
        return CatalogUtil.resolveNotBlankable(value, parent == null ? null : parent.getDefaultFont());
    }

    @Nullable
    private String profilePath(@Nullable String name) throws CatalogException {
        // A null name short-circuits to null; otherwise getProfile may throw CatalogException
        // while deriving the path.
        return name == null ? null : getProfile(name).path();
    }

    @Override
    @NotNull
    public String toString() {
        // Shows only the root id, so root id "shop" gives CatalogNode('shop').
        return "CatalogNode('" + getRootId() + "')";
    }
}
