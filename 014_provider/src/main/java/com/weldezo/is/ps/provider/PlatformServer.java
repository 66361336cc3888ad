package com.weldezo.is.ps.provider;

import com.weldezo.is.provider.EmbeddedProvider;
import com.weldezo.is.provider.EmbeddedRequest;
import com.weldezo.is.provider.ProcessingStatus;
import com.weldezo.is.provider.RequestContext;
import com.weldezo.is.provider.Response;
import com.weldezo.is.provider.ruleset.RuleSetResults;
import com.weldezo.is.util.error.ApplicationException;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;

/**
 * The image serving of the platform server: answers a request of the image path from its catalog
 * context and the results of the catalog's rule set.
 */
public interface PlatformServer {

    @NotNull
    String getVersion();

    @NotNull
    String getRevision();

    /**
     * Registers the renderer that layer sources of the prefix are handed to.
     */
    void addEmbeddedProvider(String prefix, EmbeddedProvider provider);

    Response getResponse(ProcessingStatus status, RequestContext context, String netPath, String netQuery, String imageId,
                         RuleSetResults ruleSetResults, String remoteAddress, HttpServletRequest req)
        throws ApplicationException;

    Response getErrorResponse(String netPath, String netQuery, String remoteAddress) throws ApplicationException;

    /**
     * The request compiled into SLENG for embedding into another request.
     */
    @NotNull
    EmbeddedRequest parseEmbeddedRequest(@NotNull RequestContext context, String path, String query, String remoteAddress,
                                         boolean doComments) throws ApplicationException;

    void destroy();
}
