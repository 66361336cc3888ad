/*
 * Decides whether an extension names a video by upper-casing it and looking it up in a fixed,
 * unmodifiable set of upper-case extensions. For example, "mp4" and "MP4" both match, while ".mp4"
 * does not, because the dot is never stripped.
 */
package com.weldezo.is.ps.provider.fvctx;

import com.weldezo.is.util.collections.CollectionUtil;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The file extensions of videos, in upper case.
 */
public final class MediaSetVideoExtension {
  public static final Set<String> VIDEO_EXTENSIONS = Collections.unmodifiableSet(CollectionUtil.hashSetOf(
      "FLV", "F4V", "MP4", "M4V", "MOV", "3GP", "3G2", "WEBM", "OGV", "AVI", "WMV", "MPG", "MPEG"));

  public static boolean isVideoFileExtension(@NotNull String extension) {
    return VIDEO_EXTENSIONS.contains(extension.toUpperCase());
  }

  private MediaSetVideoExtension() {
  }
}
