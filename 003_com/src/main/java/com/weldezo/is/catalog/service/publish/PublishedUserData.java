package com.weldezo.is.catalog.service.publish;

import org.jetbrains.annotations.NotNull;

/**
 * User data in its published form: the unformatted text and the properties, each value as its
 * original text (see UserDataConverter).
 */
public class PublishedUserData {
  public String unformatted;
  public Property[] props;

  @NotNull
  public static PublishedUserData publishedUserData(@NotNull String unformatted, @NotNull Property[] props) {
    final PublishedUserData result = new PublishedUserData();
    result.unformatted = unformatted;
    result.props = props;
    return result;
  }
}
