/*
 * Forwards every Catalog call unchanged to the wrapped catalog, so a subclass overrides only the
 * calls it changes. Values, nulls and CatalogExceptions from the wrapped catalog pass through
 * untouched. No defaults are applied, and nothing is stored here besides the wrapped catalog.
 * getRoot hands back the wrapped catalog's root, which this class does not wrap.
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
import com.weldezo.is.provider.catalog.Catalog;
import com.weldezo.is.provider.catalog.CatalogException;
import com.weldezo.is.provider.catalog.ObjectRecord;
import com.weldezo.is.provider.ruleset.Rule;
import com.weldezo.is.sleng.Color;
import com.weldezo.is.sleng.ColorSpaceEnum;
import com.weldezo.is.sleng.DefaultImageModeSpec;
import com.weldezo.is.sleng.RenderIntentEnum;
import com.weldezo.is.sleng.ResModeSpec;
import com.weldezo.is.sleng.ScaleModeSpec;
import com.weldezo.is.util.AbstractPath;
import com.weldezo.is.util.Location;
import com.weldezo.is.util.Size;
import com.weldezo.is.util.callbacks.Option;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A catalog that hands every call on to another; the decorators change the record lookups. Both
 * getRecord forms go through getRecord(path, expectedType).
 */
abstract class CatalogDecorator implements Catalog {
    /**
     * The catalog every call is forwarded to; subclasses can reach it directly to get past their
     * own overrides.
     */
    @NotNull
    protected final Catalog catalog;

    /**
     * Takes the catalog to wrap; the field is final, so it is never replaced.
     */
    protected CatalogDecorator(@NotNull Catalog catalog) {
        this.catalog = catalog;
    }

    @Override
    @NotNull
    public String getRootId() {
        return catalog.getRootId();
    }

    /**
     * The root comes from the wrapped catalog as it is, so lookups made on it do not pass through
     * this class's getRecord.
     */
    @Override
    @NotNull
    public Catalog getRoot() {
        return catalog.getRoot();
    }

    @Override
    @NotNull
    public AbstractPath getPath() {
        return catalog.getPath();
    }

    /**
     * Calls this object's own two-argument form rather than the wrapped catalog's, so a subclass
     * override of that form also applies here, with null as the expected type.
     */
    @Override
    @NotNull
    public ObjectRecord getRecord(@NotNull String path) throws CatalogException {
        return getRecord(path, null);
    }

    /**
     * The wrapped catalog does the lookup, and any CatalogException it throws passes to the
     * caller.
     */
    @Override
    @NotNull
    public ObjectRecord getRecord(@NotNull String path, @Nullable ObjectTypeEnum expectedType) throws CatalogException {
        return catalog.getRecord(path, expectedType);
    }

    /**
     * The wrapped catalog's list is returned as it is; this layer makes no copy.
     */
    @Override
    @NotNull
    public List<Rule> getRules() {
        return catalog.getRules();
    }

    @Override
    @NotNull
    public Map<String, ModifierList<PSModifierEnum>> getMacros() {
        return catalog.getMacros();
    }

    @Override
    public Map<String, ModifierList<IRModifierEnum>> getIrMacros() {
        return catalog.getIrMacros();
    }

    @Override
    public LocaleMap getLocaleMap() {
        return catalog.getLocaleMap();
    }

    @Override
    public LocaleMap getLocaleStrMap() {
        return catalog.getLocaleStrMap();
    }

    /**
     * A CatalogException from the wrapped catalog passes straight to the caller, and a null
     * profile is returned as null.
     */
    @Override
    @Nullable
    public String getDefaultProfile(@NotNull ColorSpaceEnum colorSpace) throws CatalogException {
        return catalog.getDefaultProfile(colorSpace);
    }

    @Override
    @Nullable
    public String getDefaultSourceProfile(@NotNull ColorSpaceEnum colorSpace) throws CatalogException {
        return catalog.getDefaultSourceProfile(colorSpace);
    }

    /**
     * Declared to throw CatalogException, which propagates from the wrapped catalog unchanged.
     */
    @Override
    @NotNull
    public Set<ObjectTypeEnum> getAllowDirectAccess() throws CatalogException {
        return catalog.getAllowDirectAccess();
    }

    @Override
    @NotNull
    public List<IPAddressFilter> getClientAddressFilter() {
        return catalog.getClientAddressFilter();
    }

    @Override
    @NotNull
    public ErrorDetailEnum getErrorDetail() {
        return catalog.getErrorDetail();
    }

    @Override
    public boolean isObfuscated() {
        return catalog.isObfuscated();
    }

    @Override
    public boolean isLocked() {
        return catalog.isLocked();
    }

    /**
     * The result is boxed, so a null from the wrapped catalog reaches the caller as null, and a
     * caller that unboxes it must check first.
     */
    @Override
    public Boolean getIsTrial() {
        return catalog.getIsTrial();
    }

    @Override
    public Boolean getFullMatch() {
        return catalog.getFullMatch();
    }

    @Override
    public String getWatermark() {
        return catalog.getWatermark();
    }

    @Override
    public String getSavePath() {
        return catalog.getSavePath();
    }

    @Override
    public String getRootUrl() {
        return catalog.getRootUrl();
    }

    @Override
    public String getDefaultLocale() {
        return catalog.getDefaultLocale();
    }

    @Override
    public String getDefaultImage() {
        return catalog.getDefaultImage();
    }

    @Override
    public String getIrErrorImage() {
        return catalog.getIrErrorImage();
    }

    /**
     * The size object is the wrapped catalog's own; nothing here fills in a default for a missing
     * value.
     */
    @Override
    public Size getMaxPix() {
        return catalog.getMaxPix();
    }

    @Override
    public Size getDefaultPix() {
        return catalog.getDefaultPix();
    }

    @Override
    public Size getDefaultThumbPix() {
        return catalog.getDefaultThumbPix();
    }

    /**
     * A null expiration passes through; no default is filled in at this layer.
     */
    @Override
    public Long getDefaultExpiration() {
        return catalog.getDefaultExpiration();
    }

    @Override
    public Long getNonImgExpiration() {
        return catalog.getNonImgExpiration();
    }

    @Override
    public JpegQualitySpec getJpegQuality() {
        return catalog.getJpegQuality();
    }

    @Override
    public ResModeSpec getResamplingMode() {
        return catalog.getResamplingMode();
    }

    @Override
    public DefaultImageModeSpec getDefaultImageMode() {
        return catalog.getDefaultImageMode();
    }

    @Override
    public ScaleModeSpec getScaleMode() {
        return catalog.getScaleMode();
    }

    /**
     * A null prefilter passes through unchanged.
     */
    @Override
    public Double getResamplingPrefilter() {
        return catalog.getResamplingPrefilter();
    }

    /**
     * Boxed as well, so a null here reaches the caller untouched.
     */
    @Override
    public Boolean getUseLastModified() {
        return catalog.getUseLastModified();
    }

    @Override
    public Boolean getCatalogBasedValidation() {
        return catalog.getCatalogBasedValidation();
    }

    @Override
    public RenderIntentEnum getRenderIntent() {
        return catalog.getRenderIntent();
    }

    @Override
    public Boolean getIccBlackPointCompensation() {
        return catalog.getIccBlackPointCompensation();
    }

    @Override
    public Boolean getIccDither() {
        return catalog.getIccDither();
    }

    @Override
    public Boolean getAllowDirectUrls() {
        return catalog.getAllowDirectUrls();
    }

    @Override
    public Boolean getRemoteImageValidation() {
        return catalog.getRemoteImageValidation();
    }

    /**
     * The Option is returned as the wrapped catalog made it, whether empty or not.
     */
    @Override
    public Option<String> getHttpFlashStreamingContext() {
        return catalog.getHttpFlashStreamingContext();
    }

    @Override
    public Option<String> getHttpAppleStreamingContext() {
        return catalog.getHttpAppleStreamingContext();
    }

    @Override
    public Option<String> getRtmpStreamingContext() {
        return catalog.getRtmpStreamingContext();
    }

    @Override
    public Boolean getSynthesizeFontStyles() {
        return catalog.getSynthesizeFontStyles();
    }

    /**
     * The wrapped list is returned as it is; this method makes no copy and adds no domains.
     */
    @Override
    public List<String> getTrustedDomains() {
        return catalog.getTrustedDomains();
    }

    @Override
    public Boolean getIgnoreLeadingAndTrailingParagraphs() {
        return catalog.getIgnoreLeadingAndTrailingParagraphs();
    }

    /**
     * The colour object comes straight from the wrapped catalog.
     */
    @Override
    public Color getBgColor() {
        return catalog.getBgColor();
    }

    @Override
    public Color getThumbBgColor() {
        return catalog.getThumbBgColor();
    }

    @Override
    public Location getThumbAlign() {
        return catalog.getThumbAlign();
    }

    /**
     * The Option comes back as the wrapped catalog built it, with no default added here.
     */
    @Override
    public Option<Boolean> getApplyEffectMask() {
        return catalog.getApplyEffectMask();
    }
}
