/*
 * Builds the request context for an FXG request, asks the agmServer bean for the response and
 * writes it through ImageServingServlet.send. Failures are written here instead, as plain text
 * that is never stored, with the tracking attributes set on the request. An ApplicationException
 * goes through handleError with the catalog, if one was read. Any other exception writes its
 * message as the body. The path goes to the context as it came, not made absolute, with the object
 * type fixed to FXG.
 */
package com.weldezo.is.ps.j2ee;

import com.weldezo.is.agm.server.AGMServerResponseException;
import com.weldezo.is.agm.server.AgmServer;
import com.weldezo.is.catalog.util.ObjectTypeEnum;
import com.weldezo.is.provider.ProcessingStatus;
import com.weldezo.is.provider.RequestContext;
import com.weldezo.is.provider.Response;
import com.weldezo.is.provider.catalog.Catalog;
import com.weldezo.is.ps.provider.CatalogRecordException;
import com.weldezo.is.ps.provider.defs.ModifierEnum;
import com.weldezo.is.util.error.ApplicationException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves FXG requests, /agm/&lt;catalog root id&gt;/&lt;FXG record&gt;?&lt;query&gt; and the FXG records
 * the image path forwards, behind a RequestContextServlet: the FXG server (agmServer) renders the
 * record, or answers the AGM server's version (no path, no query), its pool, merges and batch jobs.
 */
public class AgmServingServlet extends AbstractImageServingServlet {
  private static final Logger LOGGER = Logger.getLogger(AgmServingServlet.class.getName());

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    final ProcessingStatus status = new ProcessingStatus();
    final String netPath = ServletHelperUtil.getNetPath(req);
    final String query = ServletHelperUtil.netQuery(req);
    final RequestContext context = (RequestContext) getBean("requestContext");
    // Stays null when context.init fails, so handleError then gets no catalog.
    Catalog catalog = null;
    Response response;
    try {
      context.init(false, false, netPath, query, ObjectTypeEnum.FXG, ModifierEnum.getIpAddrValue(req), ServletHelperUtil.domain(req));
      catalog = context.getCatalog();
      response = ((AgmServer) getBean("agmServer")).getResponse(status, netPath, query, req.getRequestURL().toString(),
          req.getRemoteAddr(), context.getIPAddressOverride());
    } catch (ApplicationException e) {
      // A missing catalog record gives 404; every other application error, such as a refused
      // request, gives 403.
      final int code = e instanceof CatalogRecordException ? 404 : 403;
      resp.setContentType("text/plain; charset=UTF-8");
      resp.setHeader("Cache-Control", "no-store");
      handleError(resp, code, e, catalog);
      ServletHelperUtil.setAttributes(req, new Response().setStatus(code).setException(e), status);
      return;
    } catch (Exception e) {
      // Checked in order: FileNotFoundException gives 404, AGMServerResponseException 503,
      // anything else 500; e.g. a NullPointerException is logged and answered with 500.
      final int code = e instanceof FileNotFoundException ? 404 : e instanceof AGMServerResponseException ? 503 : 500;
      LOGGER.log(Level.WARNING, "FXG request failed: " + e);
      LOGGER.log(Level.FINE, "Reason", e);
      resp.setStatus(code);
      resp.setContentType("text/plain; charset=UTF-8");
      resp.setHeader("Cache-Control", "no-store");
      resp.getWriter().println(e.getMessage());
      ServletHelperUtil.setAttributes(req, new Response().setStatus(code).setException(e), status);
      return;
    }
    // Reached only when getResponse returned without throwing.
    ImageServingServlet.send(req, resp, response, status);
  }
}
