/*
 * Builds a request for an asset named inside a set, along the path a top-level request takes:
 * canonicalize the path, open a nested context of the outer context, run the rule set of the
 * nested context's catalog, then hand the result to the shared RequestBuilder. The outer request
 * supplies the client address, and the outer context supplies the IP override.
 */
package com.weldezo.is.ps.provider.fvctx;

import com.weldezo.is.provider.RequestContext;
import com.weldezo.is.provider.RequestContextEnum;
import com.weldezo.is.provider.catalog.Catalog;
import com.weldezo.is.provider.ruleset.RuleListProcessor;
import com.weldezo.is.provider.ruleset.RuleSetResults;
import com.weldezo.is.ps.provider.IZoomException;
import com.weldezo.is.ps.provider.Request;
import com.weldezo.is.ps.provider.RequestBuilder;
import com.weldezo.is.ps.provider.RequestBuilderUtil;
import com.weldezo.is.ps.provider.defs.ModifierEnum;
import com.weldezo.is.util.error.ApplicationException;

import org.jetbrains.annotations.NotNull;

/**
 * Builds a set's asset requests as nested requests of the set's request context, through the
 * asset's catalog rules, from the client address of the set's request.
 */
public class FvctxRequestBuilderImpl implements FvctxRequestBuilder {
  @NotNull
  private final RequestBuilder requestBuilder;
  @NotNull
  private final RequestContext context;
  @NotNull
  private final Request request;

  public FvctxRequestBuilderImpl(@NotNull RequestBuilder requestBuilder, @NotNull RequestContext context,
                                 @NotNull Request request) {
    this.requestBuilder = requestBuilder;
    this.context = context;
    this.request = request;
  }

  @NotNull
  public Request buildRequest(@NotNull Catalog catalog, @NotNull String asset) throws IZoomException {
    final String netPath = FvctxImagePath.canonicalizeVideoPath(catalog, asset);
    final String query = FvctxImagePath.getQuery(asset);
    // Empty when the outer request carries no client address.
    final String remoteAddr = request.getGlobalAttributes().get(ModifierEnum.I_REMOTE_ADDRESS, "");
    try {
      // The rules come from the nested context's catalog; the catalog argument is used only to
      // canonicalize the path.
      final RequestContext nestedContext = context.getNestedContext(netPath, query, null);
      final Catalog nestedCatalog = nestedContext.getCatalog();
      final RuleSetResults ruleSetResults = RuleListProcessor.processRuleSet(
          nestedCatalog.getRules(), RequestBuilderUtil.parseImageId(nestedCatalog, netPath), query, remoteAddr,
          RequestContextEnum.IS, context.getIPAddressOverride(), requestBuilder.getAllowIPOverrideAddressList());
      return requestBuilder.buildRequest(nestedContext, ruleSetResults, remoteAddr, true);
    } catch (IZoomException e) {
      throw e;
    } catch (ApplicationException e) {
      throw new IZoomException(IZoomException.INVALID_REQUEST, asset + ": " + e.getMessage(), e);
    }
  }
}
