/*
 * Tests that the catalog source folder is compiled into the store by the web application's Spring
 * context, and read back through FidCatalogDao. setUp gives each test a fresh temporary folder,
 * writes its .ini, .txt and .xml files, and sets two system properties that point the context at
 * that folder and its compiled subfolder. start() builds the context lazily and rebuilds it after
 * a close. Closing and then calling start() again therefore acts as a restart against the same
 * compiled store. tearDown closes the context before clearing the properties and deleting the
 * folder.
 */
package com.weldezo.is.catalog.fid;

import com.weldezo.is.catalog.CatalogAttributes;
import com.weldezo.is.catalog.CatalogRecord;
import com.weldezo.is.catalog.util.IPAddressFilter;
import com.weldezo.is.catalog.util.ObjectTypeEnum;
import com.weldezo.is.provider.RequestContextEnum;
import com.weldezo.is.provider.ruleset.RuleListProcessor;
import com.weldezo.is.provider.ruleset.RuleSetResults;
import com.weldezo.is.util.AbstractPath;
import com.weldezo.is.util.callbacks.Option;
import com.weldezo.is.util.text.ParsingException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.config.CustomScopeConfigurer;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.web.context.request.RequestScope;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The catalog source folder compiled into the store as the web application's Spring context joins them.
 */
public class CatalogSourceTest {

  /**
   * Temporary source folder, deleted in tearDown with everything under it, including the compiled
   * store.
   */
  private File dir;
  private File compiled;
  private FileSystemXmlApplicationContext context;

  @Before
  public void setUp() throws IOException {
    dir = Files.createTempDirectory("catalogs").toFile();
    compiled = new File(dir, "compiled");
    // Set before start() runs, so the context built there finds this test's folders.
    System.setProperty("catalog.sourceDir", dir.getPath());
    System.setProperty("catalog.compiledDir", compiled.getPath());
    write("default.ini", "defaultImage=none\n");
    write("default.txt", "id\tpath\nlogo\tlogos/logo.tif\n");
    // acme defines one macro and maps the fr locale to _FR followed by an empty suffix, which the
    // first test reads back as the list [_FR, ""].
    write("acme.ini", "rootId=acme\nfullMatch=true\nmacros.small=wid=100\nlocaleMap.fr=_FR,\n");
    // Tab-separated with a header row. The type column ties each record to one object type, so
    // banner is found as FXG but not as IS.
    write("acme.txt", "id\ttype\tpath\n" + "shoes/red\tIS\tshoes/red.tif\n" + "help.html\tSTATIC\tdocs/help.html\n"
                      + "banner\tFXG\tbanners/banner.fxg\n");
    // A path rule rewrites the acme/shoes/ prefix, and a query rule inside it copies the wid value
    // into hei. &amp; is the XML escape for the ampersand in the substitution.
    write("acme.xml", "<ruleset><pathrule><expression>^acme/shoes/</expression><substitution>acme/footwear/</substitution>"
                      + "<queryrule><expression>wid=(\\d+)</expression><substitution>wid=$1&amp;hei=$1</substitution>"
                      + "</queryrule></pathrule></ruleset>");
  }

  @After
  public void tearDown() throws IOException {
    if (context != null) {
      context.close();
    }
    System.clearProperty("catalog.sourceDir");
    System.clearProperty("catalog.compiledDir");
    FileUtils.deleteDirectory(dir);
  }

  @Test
  public void catalogsCompileIntoTheStoreWhichOutlivesARestart() throws Exception {
    CatalogAttributes acme = start().find("acme");
    // The empty root id is the default catalog built from default.ini and default.txt.
    assertEquals(new HashSet<String>(asList("", "acme")), new HashSet<String>(start().getRootIds()));
    long compiledAt = acme.getCompileTimeStamp();
    assertEquals(path("shoes/red.tif"), acme.getRecord("shoes/red", ObjectTypeEnum.IS).getPath());
    assertEquals(path("docs/help.html"), acme.getRecord("help.html", ObjectTypeEnum.STATIC).getPath());
    assertEquals(path("banners/banner.fxg"), acme.getRecord("banner", ObjectTypeEnum.FXG).getPath());
    assertNull(acme.getRecord("banner", ObjectTypeEnum.IS));
    assertEquals("wid=100", acme.getMacro("small"));
    assertEquals(asList("_FR", ""), acme.getLocaleMap().getLocales("fr"));
    assertEquals("none", start().find("").getDefaultImage());

    // a restart finds the compiled catalog as it was: not compiled again
    context.close();
    acme = start().find("acme");
    // The unchanged timestamp shows that the store was reused and not compiled again.
    assertEquals(compiledAt, acme.getCompileTimeStamp());
    CatalogRecord red = acme.getRecord("shoes/red", ObjectTypeEnum.IS);
    assertEquals(path("shoes/red.tif"), red.getPath());
    assertEquals(acme, red.getCatalog());

    // when the compiler next runs, a changed record file is compiled again and a catalog whose file is gone removed
    write("acme.txt", "id\ttype\tpath\nshoes/blue\tIS\tshoes/blue.tif\n");
    // Moves the modification time ahead so the compiler sees the file as changed, even if the
    // rewrite fell within the same clock tick as the first write.
    new File(dir, "acme.txt").setLastModified(System.currentTimeMillis() + 2000);
    new File(dir, "default.ini").delete();
    // Runs the compiler at once on the live context. The next start() returns the same store
    // because the context is still active.
    context.getBean(CatalogCompiler.class).compile();
    // With default.ini gone, the default catalog under root id "" is removed and only acme is
    // left.
    assertEquals(asList("acme"), new ArrayList<String>(start().getRootIds()));
    acme = start().find("acme");
    assertEquals(path("shoes/blue.tif"), acme.getRecord("shoes/blue", ObjectTypeEnum.IS).getPath());
    assertNull(acme.getRecord("shoes/red", ObjectTypeEnum.IS));

    // another store version wipes the store, and the start compiles it again
    context.close();
    // Writes a store version number other than the current one, so the next start wipes the store.
    // The later compile timestamp checked below proves it.
    FileUtils.writeStringToFile(new File(compiled, "version.txt"), "5004", "UTF-8");
    acme = start().find("acme");
    assertTrue(acme.getCompileTimeStamp() > compiledAt);
    assertEquals(path("shoes/blue.tif"), acme.getRecord("shoes/blue", ObjectTypeEnum.IS).getPath());
  }

  @Test
  public void theCatalogRuleSetRewritesARequest() throws Exception {
    // Applies acme's rules to path acme/shoes/red with query wid=200. The path rule gives
    // acme/footwear/red, and the query rule turns wid=200 into wid=200&hei=200. No locale option
    // and no IP filters are passed.
    RuleSetResults results = RuleListProcessor.processRuleSet(start().find("acme").getRules(), "acme/shoes/red", "wid=200",
      "127.0.0.1", RequestContextEnum.IS, Option.<String>none(), Collections.<IPAddressFilter>emptyList());
    assertEquals("acme/footwear/red", results.imageId);
    assertEquals("wid=200&hei=200", results.query);
  }

  /**
   * The store of the running context, started on first use.
   */
  private FidCatalogDao start() {
    // A closed context is not active, so after context.close() the next call builds a new one on
    // the same folders.
    if (context == null || !context.isActive()) {
      // outside the web container the request scope (the request context's) is registered here
      final CustomScopeConfigurer scopes = new CustomScopeConfigurer();
      scopes.setScopes(Collections.<String, Object>singletonMap("request", new RequestScope()));
      // false defers the refresh so the scope post-processor can be added first. The path is
      // relative, so the test must run from the folder that holds 013_j2ee.
      context = new FileSystemXmlApplicationContext(new String[] {"file:013_j2ee/src/main/webapp/WEB-INF/applicationContext.xml"}, false);
      context.addBeanFactoryPostProcessor(scopes);
      context.refresh();
    }
    return context.getBean(FidCatalogDao.class);
  }

  private static AbstractPath path(String path) throws ParsingException {
    return new AbstractPath(path);
  }

  private void write(String name, String text) throws IOException {
    FileUtils.writeStringToFile(new File(dir, name), text, "UTF-8");
  }
}
