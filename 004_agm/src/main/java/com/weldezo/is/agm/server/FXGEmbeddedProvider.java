/*
 * Builds image server code for FXG layers: the path and query are resolved through the FXG server
 * into an embedded document. Its version key goes into a generated openFxg call, and its
 * expiration and modification time become the caching facts of the request. The record overload
 * derives the path from the catalog root id and record name and delegates.
 */
package com.weldezo.is.agm.server;

import com.weldezo.is.provider.EmbeddedProvider;
import com.weldezo.is.provider.EmbeddedRequest;
import com.weldezo.is.provider.ImageSource;
import com.weldezo.is.provider.RequestContext;
import com.weldezo.is.provider.catalog.ObjectRecord;
import com.weldezo.is.sleng.CacheStorageEnum;
import com.weldezo.is.sleng.EmbeddedFxgDoc;
import com.weldezo.is.sleng.FXGServer;
import com.weldezo.is.sleng.SlengCodeGenerator;
import com.weldezo.is.util.error.ApplicationException;

import org.jetbrains.annotations.NotNull;

/**
 * The FXG layer sources of image requests ("fxg" for fxg{path?query}, "agm" for an FXG record of
 * the catalog): code that opens the document through the FXG server, with its caching facts.
 */
public class FXGEmbeddedProvider implements EmbeddedProvider<ObjectRecord> {
    @NotNull
    private final FXGServer fxgServer;

    public FXGEmbeddedProvider(@NotNull FXGServer fxgServer) {
        this.fxgServer = fxgServer;
    }

    @NotNull
    public EmbeddedRequest generateRequest(@NotNull String path, @NotNull String query, @NotNull String remoteAddress)
            throws ApplicationException {
        final EmbeddedFxgDoc doc = fxgServer.getEmbeddedFxgDoc(path, query);
        final SlengCodeGenerator code = new SlengCodeGenerator(false, false);
        code.openFxg(path, query, doc.getVersionKey());
        // Turns an absolute expiration into the time remaining. For example, now+30000 gives
        // 30000, a past time gives 0, and any negative value stays -1.
        final long timeToLive = doc.getTimeToLive() < 0 ? -1 : Math.max(0, doc.getTimeToLive() - System.currentTimeMillis());
        return new EmbeddedRequest(code.getCode(), CacheStorageEnum.MEMORY, false, timeToLive, doc.getUseLastModified(),
                                   doc.getLastModified());
    }

    @NotNull
    public ImageSource generateRequest(@NotNull RequestContext context, @NotNull ObjectRecord record, @NotNull String query)
            throws ApplicationException {
        final String rootId = record.getCatalog().getRootId();
        // A root id of "root" and record "logo" give "/root/logo"; an empty root id gives "/logo".
        return generateRequest('/' + (rootId.isEmpty() ? "" : rootId + '/') + record.getName(), query, "");
    }
}
