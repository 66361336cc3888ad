package com.weldezo.is.provider;

import com.weldezo.is.sleng.DefaultImageModeEnum;
import com.weldezo.is.sleng.DefaultImageModeSpec;

/**
 * The catalog's default image mode.
 */
public final class DefaultImageModeSpecConverter {
  /**
   * The mode of a catalog that sets none.
   */
  public static final DefaultImageModeSpec DEFAULT_SPEC = new DefaultImageModeSpec(DefaultImageModeEnum.LAYER);

  private DefaultImageModeSpecConverter() {
  }
}
