/*
 * Holds an immutable icc= value: a required profile name plus three optional overrides, where null
 * means the option was not given. No equals or hashCode is defined, so two specs compare by
 * identity.
 */
package com.weldezo.is.provider;

import com.weldezo.is.sleng.RenderIntentEnum;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The icc= value: the output profile's name and the conversion options it overrides (null keeps
 * the catalog's).
 */
public class IccProfileSpec implements Serializable {
  @NotNull
  private final String profileName;
  @Nullable
  private final RenderIntentEnum renderIntent;
  @Nullable
  private final Boolean blackPointCompensation;
  @Nullable
  private final Boolean dither;

  public IccProfileSpec(@NotNull String profileName, @Nullable RenderIntentEnum renderIntent,
                        @Nullable Boolean blackPointCompensation, @Nullable Boolean dither) {
    this.profileName = profileName;
    this.renderIntent = renderIntent;
    this.blackPointCompensation = blackPointCompensation;
    this.dither = dither;
  }

  @NotNull
  public String getProfileName() {
    return profileName;
  }

  @Nullable
  public RenderIntentEnum getRenderIntent() {
    return renderIntent;
  }

  @Nullable
  public Boolean getBlackPointCompensation() {
    return blackPointCompensation;
  }

  @Nullable
  public Boolean getDither() {
    return dither;
  }

  @Override
  public String toString() {
    // Absent options print as "null": name "p" with only dither set to true gives
    // "p,null,null,true".
    return profileName + "," + renderIntent + "," + blackPointCompensation + "," + dither;
  }
}
