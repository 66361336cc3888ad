package com.weldezo.is.catalog.service.publish;

import com.weldezo.is.catalog.CatalogAttributesBean;
import com.weldezo.is.catalog.CatalogRecord;
import com.weldezo.is.catalog.util.CatalogPublishSoapProxy;
import com.weldezo.is.catalog.util.ObjectTypeEnum;
import com.weldezo.is.ps.j2ee.WebApplication;
import com.weldezo.is.remoting.HttpServiceConnection;
import com.weldezo.is.remoting.ServiceInvocationHandler;
import com.weldezo.is.stubs.MongoStandIn;
import com.weldezo.is.util.AbstractPath;

import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Arrays;

import javax.xml.namespace.QName;

import de.bwaldvogel.mongo.MongoServer;
import org.junit.Test;

import static com.weldezo.is.catalog.service.publish.PublishingAction.CREATE;
import static com.weldezo.is.catalog.service.publish.PublishingAction.DELETE;
import static com.weldezo.is.catalog.service.publish.PublishingAction.TOUCH;
import static com.weldezo.is.catalog.service.publish.PublishingAction.UPDATE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The publish service of the web application, on the MongoDB stand-in, through its SOAP client
 * (CatalogPublishSoapProxy, at the catalog server URL of the settings) and through the remoting client.
 */
public class CatalogPublishTest {

  @Test
  public void publishesCatalogsRecordsFontsAndProfiles() throws Exception {
    final MongoServer mongo = MongoStandIn.start(0);
    // Chosen before the application starts, so the jetty.http.port setting and the constructor get
    // the same number.
    final int port = WebApplication.freePort();
    // the catalog server URL of the settings points at this port
    try (WebApplication app = new WebApplication(new String[]{"catalogDatabase.port", String.valueOf(mongo.getLocalAddress().getPort()),
        "jetty.http.port", String.valueOf(port)}, port)) {
      publishes(CatalogPublishSoapProxy.catalogPublishSoapProxy(), "soap");
      // Calls on the interface go through ServiceInvocationHandler to the /services/publish URL.
      // 1000 and 10000 are passed to the connection factory unchanged.
      publishes((CatalogPublishService) Proxy.newProxyInstance(getClass().getClassLoader(),
          new Class<?>[]{CatalogPublishService.class},
          ServiceInvocationHandler.serviceInvocationHandler(
              new QName("http://www.weldezo.com/is/catalog/publish/", "CatalogPublishService"), CatalogPublishService.class,
              HttpServiceConnection.httpServiceConnectionFactory(new URL(app.url("/services/publish")), 1000, 10000))),
          "remote");
    } finally {
      mongo.shutdownNow();
    }
  }

  private static void publishes(CatalogPublishService service, String rootId) throws Exception {
    final CatalogAttributesBean catalog = new CatalogAttributesBean(rootId);
    catalog.setDefaultImage("notfound");
    catalog.setLastModified(100L);
    // CREATE succeeds for the new catalog. A TOUCH of the same catalog with the unchanged
    // lastModified of 100 is then expected to report FAILED.
    assertResults("SUCCEEDED", service.updateCatalogs(CREATE, catalog));
    assertResults("FAILED", service.updateCatalogs(TOUCH, catalog));
    // One result per record, in order, so two creates read as "SUCCEEDED SUCCEEDED".
    assertResults("SUCCEEDED SUCCEEDED", service.updateRecords(CREATE, new CatalogRecord[]{
        record(rootId, "shoes/red", "wid=100", 100L), record(rootId, "shoes/blue", "wid=200", 100L)}));
    final PublishedFont font = new PublishedFont();
    font.rootId = rootId;
    font.name = "Arial";
    font.bold = true;
    font.fontPath = "fonts/arialbd.ttf";
    font.lastModified = 100L;
    assertResults("SUCCEEDED", service.updateFonts(CREATE, font));
    assertResults("SUCCEEDED", service.updateProfiles(CREATE,
        PublishedProfile.publishedProfile(rootId, "srgb", "profiles/srgb.icc", 100L)));

    assertEquals("notfound", service.getCatalog(rootId).getDefaultImage());
    // One timestamp per requested root id: 100 for the catalog's lastModified, and -2 for the
    // unknown root id none.
    assertArrayEquals(new long[]{100, -2}, service.getCatalogTimeStamps(new String[]{rootId, "none"}));
    final String[] ids = service.getRecordIds(rootId, ObjectTypeEnum.IS);
    // Sorting makes the check independent of the order in which the service returns ids.
    Arrays.sort(ids);
    assertArrayEquals(new String[]{"shoes/blue", "shoes/red"}, ids);
    assertEquals("wid=100", service.getRecord(rootId, "shoes/red", ObjectTypeEnum.IS).getModifier());
    // Compared as lists, so element equality decides.
    assertEquals(Arrays.asList(font), Arrays.asList(service.getFonts(rootId)));
    // The path comes back as ./profiles/srgb.icc, though it was published as profiles/srgb.icc.
    assertEquals("./profiles/srgb.icc", service.getProfiles(rootId)[0].path);

    // An update stamped 50 is older than the stored 100, so it is IGNORED and the modifier stays
    // wid=100. The one stamped 300 below replaces it.
    assertResults("IGNORED", service.updateRecords(UPDATE, new CatalogRecord[]{record(rootId, "shoes/red", "wid=50", 50L)}));
    assertEquals("wid=100", service.getRecord(rootId, "shoes/red", ObjectTypeEnum.IS).getModifier());
    assertResults("SUCCEEDED", service.updateRecords(UPDATE, new CatalogRecord[]{record(rootId, "shoes/red", "wid=300", 300L)}));
    assertEquals("wid=300", service.getRecord(rootId, "shoes/red", ObjectTypeEnum.IS).getModifier());

    // After the delete at 400, an update stamped 350 is IGNORED. The delete's later time still
    // wins, so the record does not come back.
    assertResults("SUCCEEDED", service.updateRecords(DELETE, new CatalogRecord[]{record(rootId, "shoes/red", null, 400L)}));
    assertNull(service.getRecord(rootId, "shoes/red", ObjectTypeEnum.IS));
    assertResults("IGNORED", service.updateRecords(UPDATE, new CatalogRecord[]{record(rootId, "shoes/red", "wid=350", 350L)}));
    // Raised to 400 so the catalog delete carries a later time than the stored 100.
    catalog.setLastModified(400L);
    assertResults("SUCCEEDED", service.updateCatalogs(DELETE, catalog));
    assertNull(service.getCatalog(rootId));
  }

  private static CatalogRecord record(String rootId, String id, String modifier, long lastModified) throws Exception {
    final CatalogRecord record = CatalogRecord.catalogRecord(id, ObjectTypeEnum.IS);
    record.setRootId(rootId);
    // The path is the id plus .tif, for example shoes/red.tif.
    record.setPath(new AbstractPath(id + ".tif"));
    record.setModifier(modifier);
    record.setLastModified(lastModified);
    return record;
  }

  private static void assertResults(String expected, PublishResult[] results) {
    final StringBuilder statuses = new StringBuilder();
    for (PublishResult result : results) {
      // The separator goes only between statuses. One result gives just its status, and no results
      // give an empty string.
      statuses.append(statuses.length() > 0 ? " " : "").append(result.status);
    }
    assertEquals(expected, statuses.toString());
  }
}
