package com.weldezo.is.catalog.client;

import com.weldezo.is.catalog.service.lookup.CatalogLookupService;
import com.weldezo.is.catalog.util.ObjectTypeEnum;
import com.weldezo.is.mbeans.catalog.client.CatalogServerMBean;
import com.weldezo.is.provider.catalog.Catalog;
import com.weldezo.is.provider.catalog.CatalogException;
import com.weldezo.is.provider.catalog.ObjectRecord;
import com.weldezo.is.ps.j2ee.WebApplication;
import com.weldezo.is.remoting.HttpServiceConnection;
import com.weldezo.is.remoting.ServiceInvocationHandler;
import com.weldezo.is.util.callbacks.Option;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;

import javax.xml.namespace.QName;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The catalog lookup service the web application exports, and the client that reaches it through the
 * catalogServer and imageDirectory beans, over a catalog folder with a default catalog and "acme".
 */
public class CatalogLookupTest {

  private static File folder;
  private static WebApplication app;

  @BeforeClass
  public static void start() throws Exception {
    folder = new File(FileUtils.getTempDirectory(), "catalog-lookup-" + System.nanoTime());
    File source = new File(folder, "catalogs");
    FileUtils.writeStringToFile(new File(source, "default.ini"),
        "rootId=\nmacros.thumb=wid=100&hei=100\nlocaleMap.de=_DE,\n", "UTF-8");
    FileUtils.writeStringToFile(new File(source, "acme.ini"), "rootId=acme\nrootPath=acme\n", "UTF-8");
    FileUtils.writeStringToFile(new File(source, "acme.txt"),
        "id\ttype\tpath\tmodifier\nshoes/red\tIS\tred.tif\twid=200&$thumb$\nshoes/red_DE\tIS\tred-de.tif\t\n", "UTF-8");
    System.setProperty("catalog.sourceDir", source.getPath());
    System.setProperty("catalog.compiledDir", new File(folder, "compiled").getPath());
    final int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    // catalogServer.serviceUrls points at this port
    System.setProperty("jetty.http.port", String.valueOf(port));
    app = new WebApplication(port);
  }

  @AfterClass
  public static void stop() throws Exception {
    app.close();
    System.clearProperty("catalog.sourceDir");
    System.clearProperty("catalog.compiledDir");
    System.clearProperty("jetty.http.port");
    FileUtils.deleteQuietly(folder);
  }

  @Test
  public void theServiceLooksCatalogsAndRecordsUp() throws Exception {
    final CatalogLookupService service = (CatalogLookupService) Proxy.newProxyInstance(
        CatalogLookupService.class.getClassLoader(), new Class<?>[]{CatalogLookupService.class},
        ServiceInvocationHandler.serviceInvocationHandler(
            new QName("http://www.weldezo.com/is/catalog/lookup/", "CatalogLookupService"), CatalogLookupService.class,
            HttpServiceConnection.httpServiceConnectionFactory(new URL(app.url("/services/lookup")), 1000, 10000)));
    assertEquals("acme", service.lookupCatalog("acme/shoes/red", false).getRootId());
    assertEquals("wid=100&hei=100", service.lookupCatalog("unknown/shoes", false).getMacro("thumb"));

    final com.weldezo.is.catalog.CatalogRecord relative = service.lookupRecord("acme", "shoes/red", ObjectTypeEnum.IS, false, false);
    assertEquals(Arrays.asList("acme", "shoes/red", "wid=200&$thumb$", false),
        Arrays.asList(relative.getRootId(), relative.getId(), relative.getModifier(), relative.isSubstitute()));
    assertEquals("./red.tif", service.lookupRecord("", "/acme/shoes/red", null, false, false).getPath().getPath());

    final com.weldezo.is.catalog.CatalogRecord missing = service.lookupRecord("acme", "shoes/blue", ObjectTypeEnum.IS, false, false);
    assertEquals(Arrays.asList("acme", "shoes/blue", ObjectTypeEnum.IS, true),
        Arrays.asList(missing.getRootId(), missing.getId(), missing.getType(), missing.isSubstitute()));
  }

  @Test
  public void theImageDirectoryGivesTheDomainsCatalogsAndRefusesADisallowedOne() throws Exception {
    ((CatalogServerMBean) app.context().getBean("catalogServer")).setFailOverToLocal(false);
    final Catalog root = ((ImageDirectory) app.context().getBean("imageDirectory")).getRootCatalog(false, false, "example.com");
    assertEquals("", root.getRootId());
    assertEquals("wid=100&hei=100", root.getMacros().get("THUMB").toString());
    assertEquals(Arrays.asList("shoe_DE", "shoe"), root.getLocaleMap().getTranslatedIds("de", "shoe"));

    final ObjectRecord record = root.getRecord("acme/shoes/red");
    assertEquals("acme", record.getCatalog().getRootId());
    assertEquals("./acme/red.tif", record.getImagePath());
    assertEquals("wid=200&$thumb$", record.getModifier().toString());
    assertEquals("wid=100&hei=100", record.getCatalog().getMacros().get("THUMB").toString());
    assertEquals("shoes/red_DE", new LocalizedCatalog(root, "de").getRecord("acme/shoes/red").getName());

    final CatalogServer<CatalogAttributes, CatalogRecord, DomainInfo> server = catalogServer();
    final Catalog restricted = new CatalogRoot(new CatalogHelper(new CatalogServer<CatalogAttributes, CatalogRecord, DomainInfo>() {
      public CatalogAttributes lookupCatalog(String path, boolean irLookup) throws CatalogException {
        return server.lookupCatalog(path, irLookup);
      }

      public CatalogRecord lookupRecord(String contextRootId, String path, ObjectTypeEnum expectedType, boolean irLookup,
                                        boolean doIpsLookup) throws CatalogException {
        return server.lookupRecord(contextRootId, path, expectedType, irLookup, doIpsLookup);
      }

      public DomainInfo getDomainInfo(String domain, boolean irLookup) {
        return new DomainInfo(Option.<String>none(), true, Collections.singletonList("other"));
      }
    }, false, false, "example.com"));
    try {
      restricted.getRecord("acme/shoes/red");
      fail();
    } catch (CatalogException expected) {
      assertTrue(expected.getMessage(), expected.getMessage().contains("'acme' is not allowed for domain 'example.com'"));
    }
  }

  @SuppressWarnings("unchecked")
  private static CatalogServer<CatalogAttributes, CatalogRecord, DomainInfo> catalogServer() {
    return (CatalogServer<CatalogAttributes, CatalogRecord, DomainInfo>) app.context().getBean("catalogServer");
  }
}
