/*
 * Turns each entry of a catalog's profile map, keyed by profile name, into a PublishedProfile
 * stamped with the root id given at creation, so one converter serves one catalog.
 */
package com.weldezo.is.catalog.service.publish;

import com.weldezo.is.sleng.IccProfile;
import com.weldezo.is.util.ClassUtil;
import com.weldezo.is.util.OneWayConverter;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A catalog's ICC profile (an entry of its profile map, by name) in its published form.
 */
public class PublishedProfileConverter extends OneWayConverter<Map.Entry<String, IccProfile>, PublishedProfile> {

  @NotNull
  private final String rootId;

  @NotNull
  public static PublishedProfileConverter publishedProfileConverter(@NotNull String rootId) {
    return new PublishedProfileConverter(rootId);
  }

  private PublishedProfileConverter(@NotNull String rootId) {
    // A class literal cannot name type arguments, so Map.Entry.class is cast to the generic entry
    // type to serve as the source class.
    super(ClassUtil.<Map.Entry<String, IccProfile>>genericCast(Map.Entry.class, null), PublishedProfile.class);
    this.rootId = rootId;
  }

  @NotNull
  @Override
  public PublishedProfile convert(@NotNull Map.Entry<String, IccProfile> src) {
    return PublishedProfile.publishedProfile(rootId, src.getKey(), src.getValue());
  }
}
