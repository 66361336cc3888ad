package com.weldezo.is.ps.provider.fvctx;

import com.weldezo.is.provider.catalog.Catalog;
import com.weldezo.is.ps.provider.RequestBuilderUtil;

import org.jetbrains.annotations.NotNull;

/**
 * The paths of the assets a set names: a name relative to the set's catalog, or an absolute
 * path (/rootId/name) into any catalog, either with a query after '?'.
 */
public final class FvctxImagePath {

  /**
   * The asset's record path without its query.
   */
  @NotNull
  public static String preparePath(@NotNull String asset) {
    final int query = asset.indexOf('?');
    return query < 0 ? asset : asset.substring(0, query);
  }

  /**
   * The asset's query, or empty.
   */
  @NotNull
  static String getQuery(@NotNull String asset) {
    final int query = asset.indexOf('?');
    return query < 0 ? "" : asset.substring(query + 1);
  }

  /**
   * The asset's absolute net path, /rootId/name.
   */
  @NotNull
  public static String canonicalizeVideoPath(@NotNull Catalog catalog, @NotNull String asset) {
    final String path = preparePath(asset);
    return path.startsWith("/") ? path : RequestBuilderUtil.buildNetPath(catalog, path);
  }

  private FvctxImagePath() {
  }
}
