/*
 * Tests the catalog lookup service end to end. A class-level setup writes catalog sources into a
 * temporary folder and starts one WebApplication on them: ini settings, tab-separated record
 * tables, a material table and a rule set. The tests then reach the service either as a bean of
 * the application context or through a proxy that calls it over HTTP. The tests share that
 * application and folder, and stop closes and deletes them after all have run. One test wraps the
 * catalogServer bean in a server whose domain info names only another catalog, so that a record
 * outside the domain's catalogs is refused.
 */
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
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The catalog lookup service the web application exports, and the client that reaches it through the
 * catalogServer and imageDirectory beans, over a catalog folder with a default catalog and "acme".
 */
public class CatalogLookupTest {

  /**
   * Named with System.nanoTime so that each run gets its own folder. It holds both the source and
   * the compiled catalogs, so deleting it at stop removes everything the run wrote.
   */
  private static File folder;
  private static WebApplication app;

  @BeforeClass
  public static void start() throws Exception {
    folder = new File(FileUtils.getTempDirectory(), "catalog-lookup-" + System.nanoTime());
    File source = new File(folder, "catalogs");
    // The empty rootId makes this the catalog that unmatched paths fall back to: "unknown/shoes"
    // gets its thumb macro. localeMap.de=_DE, gives "de" the suffix _DE and then the empty suffix
    // after the comma, hence ["shoe_DE", "shoe"].
    FileUtils.writeStringToFile(new File(source, "default.ini"),
        "rootId=\nmacros.thumb=wid=100&hei=100\nlocaleMap.de=_DE,\n", "UTF-8");
    FileUtils.writeStringToFile(new File(source, "acme.ini"), "rootId=acme\nrootPath=acme\n", "UTF-8");
    // The red record's modifier uses $thumb$, which only the default catalog defines. shoes/red_DE
    // is the German variant that LocalizedCatalog finds.
    FileUtils.writeStringToFile(new File(source, "acme.txt"),
        "id\ttype\tpath\tmodifier\nshoes/red\tIS\tred.tif\twid=200&$thumb$\nshoes/red_DE\tIS\tred-de.tif\t\n", "UTF-8");
    // rootId acme/kids lies under acme, so the path kids/boots, taken relative to acme, resolves
    // into this catalog.
    FileUtils.writeStringToFile(new File(source, "kids.ini"), "rootId=acme/kids\nrootPath=acme/kids\n", "UTF-8");
    FileUtils.writeStringToFile(new File(source, "kids.txt"), "id\ttype\tpath\nboots\tIS\tboots.tif\n", "UTF-8");
    // "media": the settings, record fields and rule headers whose values are not beans on the wire
    FileUtils.writeStringToFile(new File(source, "media.ini"), "rootId=media\ndefaultPix=400,300\ndefaultThumbPix=80,80\n"
        + "maxPix=2000,1500\njpegQuality=90,1\nresamplingMode=sharp2\nirResamplingMode=bicub\nformat=png-alpha\n"
        + "digimarcInfo=IMAGE_ID,1,0,1,42\nprofiles.web=web.icc\ntrustedDomains=example.com,cdn.example.com\n"
        + "clientAddressFilter=10.0.0.0/8,192.168.1.5\nallowDirectAccess=!FXG\nirMacros.wall=obj=wall\n", "UTF-8");
    // The \\n in the targets and userData cells writes a backslash and an n into the file rather
    // than a line break, which would end the row. Each cell is a value the last test requires to
    // come over HTTP equal to the in-process one.
    FileUtils.writeStringToFile(new File(source, "media.txt"), "id\tpath\tsize\tanchor\tdigimarcInfo\timageSet\tmap\t"
        + "targets\tuserData\tvideoSize\tvideoBitRate\taudioBitRate\ttotalStreamBitRate\tassetType\n"
        + "clip\tclip.mp4\t1600,1200\t800,600\tTRANSACTION_ID,0,1,0,0,7\ta.jpg;b.jpg,c.jpg\t"
        + "<area shape='rect' coords='0,0,100,50' href='x.html'><area shape='circle' coords='50,50,20' alt='A^loc=de^B'>\t"
        + "target.0.rect=0,0,10,10\\ntarget.0.label=Zero\tcolor=red\\nsize=L^loc=de^G\t640,480\t1000\t128\t1128\tVideo\n", "UTF-8");
    // A TEXTURE material row, looked up as IR_MAT with irLookup true in the last test.
    FileUtils.writeStringToFile(new File(source, "media.mat.txt"), "id\ttype\tpath\talignment\trepeat\tcolor\tbaseColor\t"
        + "gloss\troughness\tgroutWidth\tillum\tsharp\tsize\tauxPath\trenderSettings\tmodifier\n"
        + "tile\tTEXTURE\ttile.tif\tCENTER\tDIAMOND\tff0000\t00ff00\t50\t20%\t2\t1\tON\t30,20\taux.tif\tfast\tres=10\n", "UTF-8");
    // One rule that rewrites paths starting with media/old/ and adds a header; it comes back
    // through getRules in settings.
    FileUtils.writeStringToFile(new File(source, "media.xml"), "<ruleset><rule><expression>^media/old/</expression>"
        + "<substitution>media/</substitution><header Name=\"X-Moved\" Action=\"add\">yes</header></rule></ruleset>", "UTF-8");
    app = new WebApplication(new String[]{"catalog.sourceDir", source.getPath(), "catalog.compiledDir",
        new File(folder, "compiled").getPath()}, 0);
  }

  @AfterClass
  public static void stop() throws Exception {
    // The application is closed before its folder is deleted, so it no longer has the catalog
    // files in use.
    app.close();
    FileUtils.deleteQuietly(folder);
  }

  @Test
  public void theServiceLooksCatalogsAndRecordsUp() throws Exception {
    final CatalogLookupService service = remoteService();
    // The catalog is chosen by the path's leading root id, so "acme/shoes/red" gives acme. A first
    // segment that no catalog has falls back to the default catalog.
    assertEquals("acme", service.lookupCatalog("acme/shoes/red", false).getRootId());
    assertEquals("wid=100&hei=100", service.lookupCatalog("unknown/shoes", false).getMacro("thumb"));

    final com.weldezo.is.catalog.CatalogRecord relative = service.lookupRecord("acme", "shoes/red", ObjectTypeEnum.IS, false, false);
    assertEquals(Arrays.asList("acme", "shoes/red", "wid=200&$thumb$", false),
        Arrays.asList(relative.getRootId(), relative.getId(), relative.getModifier(), relative.isSubstitute()));
    // An empty context root with an absolute path and no expected type finds the same record. Its
    // path "./red.tif" is relative to the catalog, whereas the image directory below gives
    // "./acme/red.tif" with the rootPath prepended.
    assertEquals("./red.tif", service.lookupRecord("", "/acme/shoes/red", null, false, false).getPath().getPath());

    // A missing record still comes back, not null and not an exception: it keeps the asked root,
    // id and type, with isSubstitute set to true.
    final com.weldezo.is.catalog.CatalogRecord missing = service.lookupRecord("acme", "shoes/blue", ObjectTypeEnum.IS, false, false);
    assertEquals(Arrays.asList("acme", "shoes/blue", ObjectTypeEnum.IS, true),
        Arrays.asList(missing.getRootId(), missing.getId(), missing.getType(), missing.isSubstitute()));
  }

  @Test
  public void aRelativePathIntoANestedCatalogFindsItsRecord() throws Exception {
    final com.weldezo.is.catalog.CatalogRecord record = remoteService().lookupRecord("acme", "kids/boots", ObjectTypeEnum.IS, false, false);
    assertEquals(Arrays.asList("acme/kids", "boots", false), Arrays.asList(record.getRootId(), record.getId(), record.isSubstitute()));
  }

  @Test
  public void theImageDirectoryGivesTheDomainsCatalogsAndRefusesADisallowedOne() throws Exception {
    ((CatalogServerMBean) app.context().getBean("catalogServer")).setFailOverToLocal(false);
    // The domain's root catalog is the default one (rootId ""). Its macro, stored as "thumb", is
    // read back under the key "THUMB".
    final Catalog root = ((ImageDirectory) app.context().getBean("imageDirectory")).getRootCatalog(false, false, "example.com");
    assertEquals("", root.getRootId());
    assertEquals("wid=100&hei=100", root.getMacros().get("THUMB").toString());
    assertEquals(Arrays.asList("shoe_DE", "shoe"), root.getLocaleMap().getTranslatedIds("de", "shoe"));

    final ObjectRecord record = root.getRecord("acme/shoes/red");
    assertEquals("acme", record.getCatalog().getRootId());
    // Unlike the service's "./red.tif", the record's image path carries the acme rootPath.
    assertEquals("./acme/red.tif", record.getImagePath());
    assertEquals("wid=200&$thumb$", record.getModifier().toString());
    assertEquals("wid=100&hei=100", record.getCatalog().getMacros().get("THUMB").toString());
    // With locale "de", the lookup of acme/shoes/red lands on the record shoes/red_DE.
    assertEquals("shoes/red_DE", new LocalizedCatalog(root, "de").getRecord("acme/shoes/red").getName());

    // Captured so that the anonymous server below forwards catalog and record lookups to the real
    // bean and replaces only the domain info.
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
        // Whatever the domain, its info names only the catalog "other", so acme is outside it and
        // getRecord must throw.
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

  @Test
  public void catalogsAndRecordsComeOverHttpAsInProcess() throws Exception {
    final CatalogLookupService local = (CatalogLookupService) app.context().getBean("catalogLookupService");
    final CatalogLookupService remote = remoteService();
    // The null check proves that each media.ini setting was read. Without it, the equality that
    // follows could pass on nulls from both sides.
    final List<Object> settings = settings(local.lookupCatalog("media/clip", false));
    assertFalse(settings.toString(), settings.contains(null));
    assertEquals(settings, settings(remote.lookupCatalog("media/clip", false)));
    // clip is looked up as IS with irLookup false and tile as IR_MAT with irLookup true. The
    // remote call recomputes irLookup as "type is not IS" so that each record is looked up the
    // same way both times.
    for (com.weldezo.is.catalog.CatalogRecord record : Arrays.asList(local.lookupRecord("media", "clip", ObjectTypeEnum.IS, false,
        false), local.lookupRecord("media", "tile", ObjectTypeEnum.IR_MAT, true, false))) {
      assertFalse(record.isSubstitute());
      assertEquals(record, remote.lookupRecord("media", record.getId(), record.getType(), record.getType() != ObjectTypeEnum.IS, false));
    }
  }

  /**
   * What the web front reads of a catalog besides its bean settings.
   */
  private static List<Object> settings(com.weldezo.is.catalog.CatalogAttributes catalog) {
    // orNull turns the Option into its value or null, so that an absent setting shows up in the
    // null check.
    return Arrays.asList(catalog.getDefaultPix(), catalog.getDefaultThumbPix(), catalog.getMaxPix(), catalog.getJpegQuality(),
        catalog.getResamplingMode(), catalog.getIrResamplingMode(), catalog.getFormat(), catalog.getDigimarcInfo(),
        catalog.getProfiles(), catalog.getTrustedDomains(), catalog.getClientAddressFilter(), catalog.getAllowDirectAccess().orNull(), catalog.getRules(),
        catalog.getIrMacros());
  }

  private static CatalogLookupService remoteService() throws Exception {
    // Builds a new proxy on each call. Every method call on it goes through
    // ServiceInvocationHandler to the application's /services/lookup endpoint under the given
    // service QName.
    return (CatalogLookupService) Proxy.newProxyInstance(
        CatalogLookupService.class.getClassLoader(), new Class<?>[]{CatalogLookupService.class},
        ServiceInvocationHandler.serviceInvocationHandler(
            new QName("http://www.weldezo.com/is/catalog/lookup/", "CatalogLookupService"), CatalogLookupService.class,
            HttpServiceConnection.httpServiceConnectionFactory(new URL(app.url("/services/lookup")), 1000, 10000)));
  }

  @SuppressWarnings("unchecked")
  private static CatalogServer<CatalogAttributes, CatalogRecord, DomainInfo> catalogServer() {
    // getBean returns Object and generic type arguments are erased, so this cast is unchecked.
    return (CatalogServer<CatalogAttributes, CatalogRecord, DomainInfo>) app.context().getBean("catalogServer");
  }
}
