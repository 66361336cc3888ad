package com.weldezo.is.ps.provider;

import com.weldezo.is.catalog.util.ObjectTypeEnum;
import com.weldezo.is.provider.EmbeddedProvider;
import com.weldezo.is.provider.EmbeddedRequest;
import com.weldezo.is.provider.ImageSource;
import com.weldezo.is.provider.Query;
import com.weldezo.is.provider.QueryParser;
import com.weldezo.is.provider.RequestContext;
import com.weldezo.is.provider.catalog.ObjectRecord;
import com.weldezo.is.sleng.CacheStorageEnum;
import com.weldezo.is.sleng.SlengCodeGenerator;
import com.weldezo.is.util.error.ApplicationException;
import com.weldezo.is.util.text.parsers.IntegerParser;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;

/**
 * The "svg" embedded provider: an svg{path?query} layer source, or an SVG record of the catalog,
 * as code that opens the record's SVG document (read through the resource accessor) on the image
 * server, at the query's wid and hei (none: the document's size) and the record's print
 * resolution, in the context of the request that embeds it (getRequestContext, a lookup method).
 */
public abstract class SVGEmbeddedProvider implements EmbeddedProvider<ObjectRecord> {
    @NotNull
    private final ResourceAccessor resourceAccessor;

    public SVGEmbeddedProvider(@NotNull ResourceAccessor resourceAccessor) {
        this.resourceAccessor = resourceAccessor;
    }

    protected abstract RequestContext getRequestContext();

    @NotNull
    public EmbeddedRequest generateRequest(@NotNull String path, @NotNull String query, @NotNull String remoteAddress)
            throws ApplicationException {
        return generateRequest(getRequestContext().getNestedContext(path, query, ObjectTypeEnum.SVG).getRecord(), query);
    }

    @NotNull
    public ImageSource generateRequest(@NotNull RequestContext context, @NotNull ObjectRecord record, @NotNull String query)
            throws ApplicationException {
        return generateRequest(record, query);
    }

    @NotNull
    private EmbeddedRequest generateRequest(@NotNull ObjectRecord record, @NotNull String query) throws ApplicationException {
        final String path = record.getImagePath();
        final byte[] document;
        try (InputStream in = resourceAccessor.getResource(String.valueOf(path)).getInput()) {
            document = IOUtils.toByteArray(in);
        } catch (IOException e) {
            throw new IZoomException(IZoomException.IMAGE_NOT_FOUND, path, e);
        }
        final Query parsed = QueryParser.queryParser().parse(query);
        final SlengCodeGenerator code = new SlengCodeGenerator(false, false);
        code.openSvg(parsed.getLastModifier("wid", IntegerParser.NONNEGATIVE, 0),
                     parsed.getLastModifier("hei", IntegerParser.NONNEGATIVE, 0), path, document,
                     record.getPrintResolution(), record.getPrintResolution());
        return new EmbeddedRequest(code.getCode(), CacheStorageEnum.MEMORY, false, record.getExpiration(),
                                   Boolean.TRUE.equals(record.getCatalog().getUseLastModified()), record.getLastModified());
    }
}
