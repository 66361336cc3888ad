package com.weldezo.is.ps.j2ee;

import com.weldezo.is.catalog.util.ObjectTypeEnum;
import com.weldezo.is.ir.provider.session.Session;
import com.weldezo.is.provider.ProcessingStatus;
import com.weldezo.is.provider.QueryParser;
import com.weldezo.is.provider.RequestContext;
import com.weldezo.is.provider.RequestContextEnum;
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

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the image rendering path, /render/&lt;catalog root id&gt;/&lt;vignette id&gt;?&lt;query&gt;,
 * behind a RequestContextServlet: holds the session of id= while the request runs (an empty path,
 * or the catalog's, stands for the session's previous one), looks the vignette up in its IR
 * catalog, runs the catalog's rule set, forwards the request where a rule says so, and writes the
 * image rendering's response to the path and query the rule set gives.
 */
public class ImageRenderingServlet extends AbstractImageServingServlet {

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
      context.init(false, false, netPath, query, ObjectTypeEnum.IR_VNT, ModifierEnum.getIpAddrValue(req),
                   ServletHelperUtil.domain(req));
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
      ImageServingServlet.send(resp, response);
      status.notifySent();
      ServletHelperUtil.setAttributes(req, response, status);
    } catch (ApplicationException e) {
      ImageServingServlet.sendError(req, resp, e, catalog, status);
    } finally {
      for (CacheAccess access : sessionAccess) {
        access.release();
      }
    }
  }
}
