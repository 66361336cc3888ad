package com.weldezo.is.provider.catalog;

import com.weldezo.is.catalog.util.IPAddressFilter;
import com.weldezo.is.catalog.util.ObjectTypeEnum;
import com.weldezo.is.catalog.util.localization.LocaleMap;
import com.weldezo.is.provider.ErrorDetailEnum;
import com.weldezo.is.provider.JpegQualitySpec;
import com.weldezo.is.provider.IRModifierEnum;
import com.weldezo.is.provider.ModifierList;
import com.weldezo.is.provider.PSModifierEnum;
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
 * A catalog as a request sees it: the image-serving settings of one root id, its rule set, and the
 * records looked up through it.
 */
public interface Catalog {

    /**
     * The path prefix naming the catalog; "" for the default catalog.
     */
    @NotNull
    String getRootId();

    /**
     * The root catalog this catalog was reached from.
     */
    @NotNull
    Catalog getRoot();

    @NotNull
    AbstractPath getPath();

    /**
     * The record of a path; a record the catalog does not hold comes back as a substitute.
     */
    @NotNull
    ObjectRecord getRecord(@NotNull String path) throws CatalogException;

    @NotNull
    ObjectRecord getRecord(@NotNull String path, @Nullable ObjectTypeEnum expectedType) throws CatalogException;

    @NotNull
    List<Rule> getRules();

    @NotNull
    Map<String, ModifierList<PSModifierEnum>> getMacros();

    /**
     * The macros of image rendering requests, by upper-case name.
     */
    @NotNull
    Map<String, ModifierList<IRModifierEnum>> getIrMacros();

    LocaleMap getLocaleMap();

    LocaleMap getLocaleStrMap();

    @Nullable
    String getDefaultProfile(@NotNull ColorSpaceEnum colorSpace) throws CatalogException;

    @Nullable
    String getDefaultSourceProfile(@NotNull ColorSpaceEnum colorSpace) throws CatalogException;

    /**
     * The record types a request may reach by path without a catalog record.
     */
    @NotNull
    Set<ObjectTypeEnum> getAllowDirectAccess() throws CatalogException;

    /**
     * The client addresses the catalog serves; empty serves all.
     */
    @NotNull
    List<IPAddressFilter> getClientAddressFilter();

    @NotNull
    ErrorDetailEnum getErrorDetail();

    boolean isObfuscated();

    boolean isLocked();

    Boolean getIsTrial();

    Boolean getFullMatch();

    String getWatermark();

    String getSavePath();

    String getRootUrl();

    String getDefaultLocale();

    String getDefaultImage();

    /**
     * The path of the image that image rendering answers for a failed request.
     */
    String getIrErrorImage();

    Size getMaxPix();

    Size getDefaultPix();

    Size getDefaultThumbPix();

    Long getDefaultExpiration();

    Long getNonImgExpiration();

    JpegQualitySpec getJpegQuality();

    ResModeSpec getResamplingMode();

    DefaultImageModeSpec getDefaultImageMode();

    ScaleModeSpec getScaleMode();

    Double getResamplingPrefilter();

    Boolean getUseLastModified();

    Boolean getCatalogBasedValidation();

    RenderIntentEnum getRenderIntent();

    Boolean getIccBlackPointCompensation();

    Boolean getIccDither();

    Boolean getAllowDirectUrls();

    Boolean getRemoteImageValidation();

    Option<String> getHttpFlashStreamingContext();

    Option<String> getHttpAppleStreamingContext();

    Option<String> getRtmpStreamingContext();

    Boolean getSynthesizeFontStyles();

    List<String> getTrustedDomains();

    Boolean getIgnoreLeadingAndTrailingParagraphs();

    Color getBgColor();

    Color getThumbBgColor();

    Location getThumbAlign();

    Option<Boolean> getApplyEffectMask();
}
