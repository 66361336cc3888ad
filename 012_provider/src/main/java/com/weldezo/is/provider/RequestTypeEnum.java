package com.weldezo.is.provider;

/**
 * The req= types of a request. Only the server-wide types may be asked of the default catalog
 * when the server does not allow default catalog requests.
 */
public enum RequestTypeEnum {
  IMG,
  TMB,
  TILE,
  MASK,
  DEBUG,
  DECAL,
  OBJECT,
  CONTENTS,
  HOTSPOTS,
  IMAGE_PROPS,
  RESPONSE_PROPS,
  CATALOG_PROPS,
  USERDATA,
  EXISTS,
  VALIDATE,
  MESSAGE,
  FVCTX,
  IMAGE_SET,
  MEDIA_SET,
  MBR_SET,
  STATIC_CONTENT,
  SAVE_TO_FILE,
  RELEASE_FILE,
  LOAD_CACHE,
  RESOLVE_REQUEST,
  SERVER_PROPS(true),
  SERVER_STATISTICS(true),
  RELOAD(true),
  RESET(true);

  private final boolean allowDefaultCatalogRequests;

  RequestTypeEnum() {
    this(false);
  }

  RequestTypeEnum(boolean allowDefaultCatalogRequests) {
    this.allowDefaultCatalogRequests = allowDefaultCatalogRequests;
  }

  public boolean isAllowDefaultCatalogRequests() {
    return allowDefaultCatalogRequests;
  }
}
