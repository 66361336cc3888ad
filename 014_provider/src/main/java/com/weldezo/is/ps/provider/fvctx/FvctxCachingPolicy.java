package com.weldezo.is.ps.provider.fvctx;

import com.weldezo.is.provider.CacheSpec;
import com.weldezo.is.ps.provider.ModifierSet;
import com.weldezo.is.ps.provider.Request;
import com.weldezo.is.ps.provider.Util;
import com.weldezo.is.ps.provider.defs.ModifierEnum;
import com.weldezo.is.ps.provider.util.CachingPolicy;
import com.weldezo.is.ps.provider.util.CatalogCachingPolicy;
import com.weldezo.is.ps.provider.util.ExpirationPolicy;
import com.weldezo.is.sleng.CacheEnum;

import org.jetbrains.annotations.NotNull;

/**
 * How the server caches a media set: not at all without useCache; else as cache= says, valid while
 * its catalog record is unchanged (catalog validation), or for the non-image time to live.
 */
public final class FvctxCachingPolicy {

  @NotNull
  public static CachingPolicy createFvctxCachingPolicy(boolean useCache, boolean useCatalogValidation,
                                                       @NotNull Request request) {
    final ModifierSet attr = request.getGlobalAttributes();
    final CacheEnum cacheSetting = useCache ? attr.get(ModifierEnum.CACHE, CacheSpec.ON).getServer() : CacheEnum.OFF;
    if (useCatalogValidation) {
      return new CatalogCachingPolicy(cacheSetting, Util.computeCatalogTimeStamp(request));
    }
    return new ExpirationPolicy(cacheSetting, attr.getOrDie(ModifierEnum.I_NON_IMG_EXPIRATION));
  }

  private FvctxCachingPolicy() {
  }
}
