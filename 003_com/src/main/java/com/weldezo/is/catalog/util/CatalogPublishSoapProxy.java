/*
 * Holds one eagerly built CatalogPublishProxy backed by a JAX-WS port for the publish service. The
 * port is created from the WSDL at ImageServingConfig.CS_URL + "/services/publish-4.7.4?wsdl", and
 * callers reach the proxy only through catalogPublishSoapProxy because the constructor is private.
 */
package com.weldezo.is.catalog.util;

import com.weldezo.is.catalog.service.publish.CatalogPublishService;
import com.weldezo.is.util.callbacks.ExecutionUtil;
import com.weldezo.is.util.callbacks.Funx0;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

import org.jetbrains.annotations.NotNull;

public class CatalogPublishSoapProxy extends CatalogPublishProxy {
  private static final String NAMESPACE = "http://www.weldezo.com/is/catalog/4.7.4/";
  private static final QName SERVICE_NAME = new QName(NAMESPACE, "CatalogPublishService");
  private static final QName PORT_NAME = new QName(NAMESPACE, "CatalogPublishPort");

  private static final String DEFAULT_SUFFIX = "publish-4.7.4";
  /**
   * Must stay below SERVICE_NAME: static fields initialize in textual order, and the constructor's
   * createService call reads it during class initialization.
   */
  private static final CatalogPublishProxy INSTANCE = new CatalogPublishSoapProxy();


  private static CatalogPublishService createService(String suffix)
      throws MalformedURLException {
    String endpointAddress = ImageServingConfig.CS_URL + "/services/" + suffix;
    Service service = Service.create(new URL(endpointAddress + "?wsdl"), SERVICE_NAME);
    return service.getPort(CatalogPublishService.class);
  }

  @NotNull
  public static CatalogPublishProxy catalogPublishSoapProxy() {
    return INSTANCE;
  }

  private CatalogPublishSoapProxy() {
    // createService throws the checked MalformedURLException, so it is wrapped in a Funx0 and
    // passed through ExecutionUtil.runNoThrow, whose result goes to the superclass constructor.
    super(ExecutionUtil.runNoThrow(new Funx0<CatalogPublishService, MalformedURLException>() {
      @Override
      @NotNull
      public CatalogPublishService call() throws MalformedURLException {
        return createService(DEFAULT_SUFFIX);
      }
    }));
  }

}
