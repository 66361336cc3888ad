/*
 * Wraps the image source that an embedded provider generates for a record and query. The source is
 * built eagerly in the constructor, so generation errors surface there as ApplicationException.
 */
package com.weldezo.is.provider;

import com.weldezo.is.provider.catalog.ObjectRecord;
import com.weldezo.is.ps.provider.RequestSlengAdapter;
import com.weldezo.is.sleng.ImageAccessException;
import com.weldezo.is.util.error.ApplicationException;

import org.jetbrains.annotations.NotNull;

/**
 * The image of an SVG catalog record: the source the "svg" provider makes of the record.
 */
public class SVGRequest implements ImageSource {
  @NotNull
  private final ImageSource source;

  @SuppressWarnings("unchecked")
  public SVGRequest(@NotNull RequestContext context, @NotNull ObjectRecord record, @NotNull EmbeddedProvider provider,
                    @NotNull String query) throws ApplicationException {
    source = provider.generateRequest(context, record, query);
  }

  @Override
  public void injectSleng(@NotNull RequestSlengAdapter sleng) throws ImageAccessException {
    // Injection is passed unchanged to the generated source.
    source.injectSleng(sleng);
  }
}
