/*
 * Handles the image path: the request context reads the catalog, the image id is parsed from the
 * path, the catalog's rules run and may forward the request elsewhere, an FXG record found under
 * the id goes to the agmServing servlet, and otherwise the platform server builds the response.
 * The static send and sendError are shared with the FXG and image rendering servlets. Both set the
 * tracking attributes that RequestMonitorFilter reads after the response is written. Each calls
 * status.notifySent first, so SendTime ends at the moment of sending.
 */
package com.weldezo.is.ps.j2ee;

import com.weldezo.is.catalog.util.ObjectTypeEnum;
import com.weldezo.is.provider.HTTPHeader;
import com.weldezo.is.provider.ProcessingStatus;
import com.weldezo.is.provider.RequestContext;
import com.weldezo.is.provider.RequestContextEnum;
import com.weldezo.is.provider.Response;
import com.weldezo.is.provider.ResponseData;
import com.weldezo.is.provider.catalog.Catalog;
import com.weldezo.is.provider.catalog.ObjectRecord;
import com.weldezo.is.provider.ruleset.ForwardToEnum;
import com.weldezo.is.provider.ruleset.RuleAttributeEnum;
import com.weldezo.is.provider.ruleset.RuleListProcessor;
import com.weldezo.is.provider.ruleset.RuleSetResults;
import com.weldezo.is.ps.provider.CatalogRecordException;
import com.weldezo.is.ps.provider.PlatformServer;
import com.weldezo.is.ps.provider.RequestBuilder;
import com.weldezo.is.ps.provider.RequestBuilderUtil;
import com.weldezo.is.ps.provider.defs.ModifierEnum;
import com.weldezo.is.sleng.ImageAccessException;
import com.weldezo.is.sleng.ipp.IppBadImageAnchorException;
import com.weldezo.is.sleng.ipp.IppConnectionException;
import com.weldezo.is.util.error.ApplicationException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the image path, /image/&lt;catalog root id&gt;/&lt;image id&gt;?&lt;query&gt;, behind a
 * RequestContextServlet: looks the request up in its catalog, runs the catalog's rule set,
 * forwards the request where a rule says so or, for an FXG record, to the FXG servlet, and writes the
 * platform server's response.
 */
public class ImageServingServlet extends AbstractImageServingServlet {

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    final ProcessingStatus status = new ProcessingStatus();
    final String netPath = ServletHelperUtil.getNetPath(req);
    final String query = ServletHelperUtil.netQuery(req);
    final RequestContext context = (RequestContext) getBean("requestContext");
    Catalog catalog = null;
    try {
      // The object type is null, so the lookup is not restricted to one record type; the path is
      // made absolute, while an empty one stays empty.
      context.init(false, false, ServletHelperUtil.absoluteNetPath(netPath), query, null, ModifierEnum.getIpAddrValue(req),
                   ServletHelperUtil.domain(req));
      catalog = context.getCatalog();
      final String imageId = RequestBuilderUtil.parseImageId(catalog, netPath);
      final RuleSetResults rules = RuleListProcessor.processRuleSet(catalog.getRules(), imageId, query, req.getRemoteAddr(),
          RequestContextEnum.IS, context.getIPAddressOverride(),
          ((RequestBuilder) getBean("requestBuilder")).getAllowIPOverrideAddressList());
      // FORWARDTO defaults to IMAGE, so the request is served here unless a rule names another
      // target.
      final ForwardToEnum forwardTo = rules.getAttribute(RuleAttributeEnum.FORWARDTO, ForwardToEnum.IMAGE);
      if (forwardTo != ForwardToEnum.IMAGE) {
        final String url = buildTransformedRequest(forwardTo, catalog.getRootId(), rules);
        // These attributes let the servlet that takes the forwarded request know where it came
        // from and what URL it was rewritten to.
        req.setAttribute("Context", forwardTo);
        req.setAttribute("TransformedUrl", url);
        handleRequest(req, resp, getServletByPath(getServletContext(), url));
        return;
      }
      // an FXG record, looked up in the record's own catalog, which tracks no missing records
      final ObjectRecord record = context.getRecord();
      // A substitute record means the id was not found as an image; an empty id asks for no
      // record, so it is never looked up as FXG.
      if (record.isSubstitute() && !imageId.isEmpty()
          && !record.getCatalog().getRecord(imageId, ObjectTypeEnum.FXG).isSubstitute()) {
        // The FXG record exists, so the misses recorded while looking it up as an image are
        // cleared before the request is forwarded.
        context.getMissingRecordTracker().clearAllMissingRecords();
        getServletContext().getNamedDispatcher("agmServing").forward(req, resp);
        return;
      }
      final Response response = ((PlatformServer) getBean("platformServer")).getResponse(status, context, netPath, query,
          imageId, rules, req.getRemoteAddr(), req);
      send(req, resp, response, status);
    } catch (ApplicationException e) {
      sendError(req, resp, e, catalog, status);
    }
  }

  /**
   * The error as text at the catalog's detail level: 404 for a missing record or image, 503 when no image server
   * answers, 500 for another image server error, 403 else.
   */
  static void sendError(HttpServletRequest req, HttpServletResponse resp, ApplicationException e, Catalog catalog,
                        ProcessingStatus status) throws IOException {
    // The tests run in order and the first match wins: e.g. an IppBadImageAnchorException gives
    // 404, an IppConnectionException 503, another ImageAccessException 500, and any other
    // ApplicationException 403.
    final int code = e instanceof CatalogRecordException || e instanceof IppBadImageAnchorException ? 404
                     : e instanceof IppConnectionException ? 503 : e instanceof ImageAccessException ? 500 : 403;
    resp.setContentType("text/plain; charset=UTF-8");
    resp.setHeader("Cache-Control", "no-store");
    handleError(resp, code, e, catalog);
    // Marks the send time before setAttributes reads it, so SendTime is measured up to this point.
    status.notifySent();
    ServletHelperUtil.setAttributes(req, new Response().setStatus(code).setException(e), status);
  }

  /**
   * The response with its headers, and its tracking attributes once sent.
   */
  static void send(HttpServletRequest req, HttpServletResponse resp, Response response, ProcessingStatus status)
    throws IOException {
    resp.setStatus(response.getStatus());
    for (HTTPHeader header : response.getCustomHeaders()) {
      // ADD headers are appended alongside any header of the same name; all others replace it.
      if (header.getModPolicy() == HTTPHeader.ModPolicy.ADD) {
        resp.addHeader(header.getName(), header.getValue());
      } else {
        resp.setHeader(header.getName(), header.getValue());
      }
    }
    // Without client caching the response forbids storing; with it, -1 means no Expires or
    // Last-Modified header is sent.
    if (!response.isClientCacheEnabled()) {
      resp.setHeader("Cache-Control", "no-store");
      resp.setHeader("Pragma", "no-cache");
    } else {
      if (response.getExpiration() != -1) {
        resp.setDateHeader("Expires", response.getExpiration());
      }
      if (response.getLastModified() != -1) {
        resp.setDateHeader("Last-Modified", response.getLastModified());
      }
    }
    final ResponseData data = response.getData();
    // The body's digest, quoted, serves as the entity tag.
    resp.setHeader("ETag", '"' + data.getDigest() + '"');
    resp.setContentType(data.getContentType());
    resp.setContentLength(data.getSize());
    resp.getOutputStream().write(data.getData());
    // Set after the body is written, so SendTime covers writing the whole body.
    status.notifySent();
    ServletHelperUtil.setAttributes(req, response, status);
  }
}
