package com.weldezo.is.provider;

import com.weldezo.is.provider.catalog.ObjectRecord;
import com.weldezo.is.util.error.ApplicationException;

import org.jetbrains.annotations.NotNull;

/**
 * A renderer that layer sources of its prefix ("ir", "svg", "fxg", "agm") are handed to: it turns
 * an embedded request path and query, or a catalog record of its kind, into an image source.
 */
public interface EmbeddedProvider<R extends ObjectRecord> {

  @NotNull
  EmbeddedRequest generateRequest(@NotNull String path, @NotNull String query, @NotNull String remoteAddress)
      throws ApplicationException;

  @NotNull
  ImageSource generateRequest(@NotNull RequestContext context, @NotNull R record, @NotNull String query)
      throws ApplicationException;
}
