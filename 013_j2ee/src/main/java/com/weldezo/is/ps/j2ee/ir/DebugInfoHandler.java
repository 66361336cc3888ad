/*
 * Chooses the output by the request's debug info. CATALOG and RECORD are answered as property text
 * through PropsHandler.propsResponse, and every other value falls through to the rule set results
 * as XML. xmlResponse serializes a DOM document with a default JAXP transformer, and MapHandler
 * uses it for its image map as well.
 */
package com.weldezo.is.ps.j2ee.ir;

import com.weldezo.is.ir.provider.IRRequest;
import com.weldezo.is.ir.provider.session.Session;
import com.weldezo.is.provider.DebugInfoEnum;
import com.weldezo.is.provider.Response;
import com.weldezo.is.provider.ResponseData;
import com.weldezo.is.provider.catalog.CatalogException;
import com.weldezo.is.provider.catalog.CatalogUtil;
import com.weldezo.is.provider.ruleset.RuleSetResults;
import com.weldezo.is.sleng.CacheEnum;
import com.weldezo.is.util.MimeTypeEnum;
import com.weldezo.is.util.XMLUtil;
import com.weldezo.is.util.callbacks.Option;

import java.io.ByteArrayOutputStream;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;

/**
 * debug=catalog, record and ruleset: the settings of the vignette's catalog or the vignette record as
 * properties, or how the catalog's rule set transformed the request as XML.
 */
public class DebugInfoHandler implements RequestHandler {

  @NotNull
  @Override
  public Response getResponse(@NotNull Option<Session> session, @NotNull IRRequest request) throws CatalogException {
    if (request.getDebugInfo() == DebugInfoEnum.CATALOG) {
      return PropsHandler.propsResponse(request, CatalogUtil.toMap(request.getCatalog()), CacheEnum.OFF);
    }
    if (request.getDebugInfo() == DebugInfoEnum.RECORD) {
      return PropsHandler.propsResponse(request, CatalogUtil.toMap(request.getVignette().getRecord()), CacheEnum.OFF);
    }
    // Any debug value other than CATALOG or RECORD reaches here, and the rule set results must
    // then be present. The assert checks this only when assertions are enabled.
    final RuleSetResults ruleSetResults = request.getRuleSetResults();
    assert ruleSetResults != null;
    final Document document = XMLUtil.createDocument();
    document.appendChild(ruleSetResults.createDebugXMLElement(document));
    return xmlResponse(request, document);
  }

  @NotNull
  static Response xmlResponse(@NotNull IRRequest request, @NotNull Document document) {
    // The XML is written into memory so the whole document is at hand as bytes for the response
    // data.
    final ByteArrayOutputStream xml = new ByteArrayOutputStream();
    try {
      TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(xml));
    } catch (TransformerException e) {
      // a document built in memory always transforms
      throw new AssertionError(e);
    }
    // Client caching is off here, and MapHandler turns it back on for the returned response. The
    // request type is copied from the request.
    return new Response().setData(ResponseData.createResponseData(xml.toByteArray(), MimeTypeEnum.TEXT_XML))
      .setClientCacheUse(CacheEnum.OFF).setRequestType(request.getRequestType());
  }
}
