package com.weldezo.is.ps.j2ee;

import com.weldezo.is.catalog.util.ObjectTypeEnum;
import com.weldezo.is.ir.provider.session.Session;
import com.weldezo.is.provider.ProcessingStatus;
import com.weldezo.is.provider.Query;
import com.weldezo.is.provider.QueryParser;
import com.weldezo.is.provider.RequestContext;
import com.weldezo.is.provider.RequestContextEnum;
import com.weldezo.is.provider.RequestTypeEnum;
import com.weldezo.is.provider.RequestTypeSpec;
import com.weldezo.is.provider.RequestTypeSpecConverter;
import com.weldezo.is.provider.Response;
import com.weldezo.is.provider.catalog.Catalog;
import com.weldezo.is.provider.ruleset.ForwardToEnum;
import com.weldezo.is.provider.ruleset.RuleAttributeEnum;
import com.weldezo.is.provider.ruleset.RuleListProcessor;
import com.weldezo.is.provider.ruleset.RuleSetResults;
import com.weldezo.is.ps.j2ee.ir.ImageRendering;
import com.weldezo.is.ps.provider.RequestBuilder;
import com.weldezo.is.ps.provider.RequestBuilderUtil;
import com.weldezo.is.ps.provider.defs.ModifierEnum;
import com.weldezo.is.util.cache.CacheAccess;
import com.weldezo.is.util.callbacks.Option;
import com.weldezo.is.util.error.ApplicationException;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Serves the image rendering path, /render/&lt;catalog root id&gt;/&lt;vignette id&gt;?&lt;query&gt;,
 * behind a RequestContextServlet: holds the session of id= while the request runs (an empty path,
 * or the catalog's, stands for the session's previous one), looks the vignette up in its IR
 * catalog, runs the catalog's rule set, forwards the request where a rule says so, and writes the
 * image rendering's response to the path and query the rule set gives, or the catalog's IR error image
 * for a failed image request.
 */
public class ImageRenderingServlet extends AbstractImageServingServlet {
  private static final Logger LOGGER = Logger.getLogger(ImageRenderingServlet.class.getName());

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    final ProcessingStatus status = new ProcessingStatus();
    final String query = ServletHelperUtil.netQuery(req);
    final ImageRendering imageRendering = (ImageRendering) getBean("imageRendering");
    final RequestContext context = (RequestContext) getBean("requestContext");
    Option<CacheAccess> sessionAccess = Option.none();
    Catalog catalog = null;
    try {
      sessionAccess = imageRendering.getSessionAccess(QueryParser.queryParser().parse(query));
      final Option<Session> session = sessionAccess.isDefined()
                                      ? Option.some((Session) sessionAccess.get().getPayload()) : Option.<Session>none();
      final String netPath = imageRendering.resolveNetPath(session, ServletHelperUtil.getNetPath(req));
      context.init(false, false, ServletHelperUtil.absoluteNetPath(netPath), query, ObjectTypeEnum.IR_VNT,
                   ModifierEnum.getIpAddrValue(req), ServletHelperUtil.domain(req));
      catalog = context.getIrCatalog();
      final String imageId = RequestBuilderUtil.parseImageId(catalog, netPath);
      final RuleSetResults rules = RuleListProcessor.processRuleSet(catalog.getRules(), imageId, query, req.getRemoteAddr(),
          RequestContextEnum.IR, context.getIPAddressOverride(),
          ((RequestBuilder) getBean("requestBuilder")).getAllowIPOverrideAddressList());
      final ForwardToEnum forwardTo = rules.getAttribute(RuleAttributeEnum.FORWARDTO, ForwardToEnum.RENDER);
      if (forwardTo != ForwardToEnum.RENDER) {
        final String url = buildTransformedRequest(forwardTo, catalog.getRootId(), rules);
        req.setAttribute("Context", forwardTo);
        req.setAttribute("TransformedUrl", url);
        handleRequest(req, resp, getServletByPath(getServletContext(), url));
        return;
      }
      final Response response = imageRendering.getResponse(status, session, context,
          RequestBuilderUtil.buildNetPath(catalog, rules.imageId), rules.query, rules, req);
      ImageServingServlet.send(req, resp, response, status);
    } catch (ApplicationException e) {
      final Response errorImage = catalog == null ? null : getErrorImage(imageRendering, context, catalog, query);
      if (errorImage == null) {
        ImageServingServlet.sendError(req, resp, e, catalog, status);
      } else {
        ImageServingServlet.send(req, resp, errorImage, status);
      }
    } finally {
      for (CacheAccess access : sessionAccess) {
        access.release();
      }
    }
  }

  /**
   * The catalog's IR error image for a request that asks for an image (no other type, no debug mode); null without
   * one, or where it cannot be had.
   */
  @Nullable
  private static Response getErrorImage(@NotNull ImageRendering imageRendering, @NotNull RequestContext context,
                                        @NotNull Catalog catalog, @NotNull String query) {
    final String errorImagePath = catalog.getIrErrorImage();
    if (errorImagePath == null) {
      return null;
    }
    try {
      final Query modifiers = QueryParser.queryParser().parse(query);
      final RequestTypeSpec type = modifiers.getLastModifier("req", RequestTypeSpecConverter.requestTypeSpecParser(),
                                                             RequestTypeSpec.requestTypeSpec());
      return type.type == RequestTypeEnum.IMG && modifiers.getLastModifier("debug") == null
             ? imageRendering.getErrorResponse(context, errorImagePath) : null;
    } catch (ApplicationException e) {
      LOGGER.log(Level.WARNING, "no error image " + errorImagePath, e);
      return null;
    }
  }
}
