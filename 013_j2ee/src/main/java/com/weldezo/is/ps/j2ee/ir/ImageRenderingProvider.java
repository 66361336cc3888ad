/*
 * Turns embedded ir sources into nested image rendering requests. Both public generateRequest
 * overloads end in the private one. The path-and-query form takes its context from the subclass's
 * getRequestContext, and the record form builds the path from the record and passes an empty
 * remote address. The private form opens a nested context typed as an IR vignette, and
 * imageRendering parses the request under the fixed servlet path with comments off.
 */
package com.weldezo.is.ps.j2ee.ir;

import com.weldezo.is.catalog.util.ObjectTypeEnum;
import com.weldezo.is.provider.EmbeddedProvider;
import com.weldezo.is.provider.EmbeddedRequest;
import com.weldezo.is.provider.ImageSource;
import com.weldezo.is.provider.RequestContext;
import com.weldezo.is.provider.catalog.CatalogUtil;
import com.weldezo.is.provider.catalog.ObjectRecord;
import com.weldezo.is.util.error.ApplicationException;

import org.jetbrains.annotations.NotNull;

/**
 * The "ir" embedded provider: an ir{path?query} layer source of an image request, or a vignette
 * record, rendered by image rendering as a nested request in the context of the request that
 * embeds it (getRequestContext, a lookup method).
 */
public abstract class ImageRenderingProvider implements EmbeddedProvider<ObjectRecord> {
  /**
   * The servlet path passed to parseEmbeddedRequest for every nested request, whatever path the
   * embedding request came in on.
   */
  private static final String SERVLET_PATH = "/render/";

  @NotNull
  private final ImageRendering imageRendering;

  public ImageRenderingProvider(@NotNull ImageRendering imageRendering) {
    this.imageRendering = imageRendering;
  }

  protected abstract RequestContext getRequestContext();

  @NotNull
  @Override
  public EmbeddedRequest generateRequest(@NotNull String path, @NotNull String query, @NotNull String remoteAddress)
    throws ApplicationException {
    return generateRequest(getRequestContext(), path, query, remoteAddress);
  }

  @NotNull
  @Override
  public ImageSource generateRequest(@NotNull RequestContext context, @NotNull ObjectRecord record, @NotNull String query)
    throws ApplicationException {
    return generateRequest(context, CatalogUtil.getRecordPath(record), query, "");
  }

  @NotNull
  private EmbeddedRequest generateRequest(@NotNull RequestContext context, @NotNull String path, @NotNull String query,
                                          @NotNull String remoteAddress) throws ApplicationException {
    return imageRendering.parseEmbeddedRequest(context.getNestedContext(path, query, ObjectTypeEnum.IR_VNT), SERVLET_PATH,
                                               path, query, remoteAddress, false);
  }
}
