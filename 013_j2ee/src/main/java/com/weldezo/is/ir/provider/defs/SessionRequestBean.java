package com.weldezo.is.ir.provider.defs;

import com.weldezo.is.util.callbacks.Option;

import org.jetbrains.annotations.NotNull;

/**
 * What an image rendering session keeps of its previous request: the root id of its catalog, its
 * net path, the vignette it rendered and the object selected last.
 */
public class SessionRequestBean {
  @NotNull
  private final String mainCatalogId;
  @NotNull
  private final String netPath;
  @NotNull
  private final String vignettePath;
  @NotNull
  private final Option<String> selectedObject;

  public SessionRequestBean(@NotNull String mainCatalogId, @NotNull String netPath, @NotNull String vignettePath,
                            @NotNull Option<String> selectedObject) {
    this.mainCatalogId = mainCatalogId;
    this.netPath = netPath;
    this.vignettePath = vignettePath;
    this.selectedObject = selectedObject;
  }

  @NotNull
  public String getMainCatalogId() {
    return mainCatalogId;
  }

  @NotNull
  public String getNetPath() {
    return netPath;
  }

  @NotNull
  public String getVignettePath() {
    return vignettePath;
  }

  @NotNull
  public Option<String> getSelectedObject() {
    return selectedObject;
  }
}
