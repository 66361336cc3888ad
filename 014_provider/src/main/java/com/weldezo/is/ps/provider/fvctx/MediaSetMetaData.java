/*
 * Holds the zoom targets, hot spots and user data of a set or item, together with the locale map
 * and locale their text is written in. Fields are final with getters only; the two lists are
 * stored as CollectionUtil.unmodifiableCopy returns them, and the targets and locale map as given.
 */
package com.weldezo.is.ps.provider.fvctx;

import com.weldezo.is.catalog.util.localization.LocaleMap;
import com.weldezo.is.provider.UserData;
import com.weldezo.is.provider.ZoomTargets;
import com.weldezo.is.sleng.HotSpot;
import com.weldezo.is.util.collections.CollectionUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * What a media set writes about a set or item besides its images: zoom targets, hot spots and user
 * data, with the locale map and locale to write their texts in.
 */
public class MediaSetMetaData {
  @NotNull
  private final ZoomTargets targets;
  @NotNull
  private final List<HotSpot> maps;
  @NotNull
  private final List<UserData> userData;
  @NotNull
  private final LocaleMap localeMap;
  @NotNull
  private final String locale;

  public MediaSetMetaData(@NotNull ZoomTargets targets, @NotNull List<HotSpot> maps, @NotNull List<UserData> userData,
                          @NotNull LocaleMap localeMap, @NotNull String locale) {
    this.targets = targets;
    this.maps = CollectionUtil.unmodifiableCopy(maps);
    this.userData = CollectionUtil.unmodifiableCopy(userData);
    this.localeMap = localeMap;
    this.locale = locale;
  }

  /**
   * Nothing to write.
   */
  @NotNull
  public static MediaSetMetaData mediaSetMetaData(@NotNull LocaleMap localeMap, @NotNull String locale) {
    // Empty targets, no hot spots and no user data; only the locale map and locale carry values,
    // which is what endSet uses in place of a null metadata.
    return new MediaSetMetaData(ZoomTargets.zoomTargets(), CollectionUtil.<HotSpot>list(), CollectionUtil.<UserData>list(),
                                localeMap, locale);
  }

  @NotNull
  public ZoomTargets getTargets() {
    return targets;
  }

  @NotNull
  public List<HotSpot> getMaps() {
    return maps;
  }

  @NotNull
  public List<UserData> getUserData() {
    return userData;
  }

  @NotNull
  public LocaleMap getLocaleMap() {
    return localeMap;
  }

  @NotNull
  public String getLocale() {
    return locale;
  }
}
