package com.weldezo.is.catalog.service.publish;

import com.weldezo.is.catalog.CatalogAccessor1;
import com.weldezo.is.catalog.fid.CatalogCompiler;
import com.weldezo.is.catalog.mongo.Update;
import com.weldezo.is.catalog.util.ObjectTypeEnum;
import com.weldezo.is.stubs.MongoStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import de.bwaldvogel.mongo.MongoServer;
import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.springframework.beans.factory.config.CustomScopeConfigurer;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.web.context.request.RequestScope;

import scala.collection.JavaConverters;

import static org.junit.Assert.assertEquals;

/**
 * The catalog database brought in line with the compiled catalogs by the web application's Spring context:
 * when the compiler compiles them at start, and when a catalog's record file changes.
 */
public class CatalogResyncTest {

  @Test
  public void recordsAddedChangedAndRemovedInTheFileCatalogReachTheDatabase() throws Exception {
    final File dir = Files.createTempDirectory("resync").toFile();
    final MongoServer mongo = MongoStandIn.start(0);
    System.setProperty("catalogDatabase.port", String.valueOf(mongo.getLocalAddress().getPort()));
    System.setProperty("catalog.sourceDir", dir.getPath());
    System.setProperty("catalog.compiledDir", new File(dir, "compiled").getPath());
    FileSystemXmlApplicationContext context = null;
    try {
      // An empty default.ini still yields the default catalog, whose records sit under the empty
      // root id.
      write(dir, "default.ini", "");
      write(dir, "default.txt", "id\tpath\nlogo\tlogo.tif\n");
      write(dir, "acme.ini", "rootId=acme\n");
      write(dir, "acme.txt", "id\tpath\nkept\tkept.tif\nchanged\tchanged.tif\nremoved\tremoved.tif\n");
      // outside the web container the request scope (the request context's) is registered here
      final CustomScopeConfigurer scopes = new CustomScopeConfigurer();
      scopes.setScopes(Collections.<String, Object>singletonMap("request", new RequestScope()));
      context = new FileSystemXmlApplicationContext(new String[] {"file:013_j2ee/src/main/webapp/WEB-INF/applicationContext.xml"}, false);
      context.addBeanFactoryPostProcessor(scopes);
      context.refresh();
      final CatalogAccessor1 database = context.getBean("catalogDatabase", CatalogAccessor1.class);
      // Compiling at start has already written acme's three records to the database.
      assertEquals(set("kept", "changed", "removed"), new HashSet<String>(database.getRecordIds("acme", ObjectTypeEnum.IS)));
      assertEquals(set("logo"), new HashSet<String>(database.getRecordIds("", ObjectTypeEnum.IS)));

      // Marks the point from which the update log is read, so the writes made at start are left
      // out.
      final long before = database.lastUpdated();
      write(dir, "acme.txt", "id\tpath\nkept\tkept.tif\nchanged\tchanged-2.tif\nadded\tadded.tif\n");
      // Pushes the modification time ahead so the compiler counts the file as changed.
      new File(dir, "acme.txt").setLastModified(System.currentTimeMillis() + 2000);
      context.getBean(CatalogCompiler.class).compile();
      assertEquals(set("kept", "changed", "added"), new HashSet<String>(database.getRecordIds("acme", ObjectTypeEnum.IS)));
      assertEquals("./changed-2.tif", database.getRecord("acme", "changed", ObjectTypeEnum.IS).get().getPath().toString());
      // only those three were written: the update log has nothing else
      final HashSet<String> updates = new HashSet<String>();
      for (Update update : JavaConverters.seqAsJavaList(database.updatesSince(before))) {
        // Each entry becomes rootId:path, with " deleted" added for removals. kept is absent
        // because it did not change.
        updates.add(update.rootId + ':' + update.path + (update.deleted ? " deleted" : ""));
      }
      // changed shows under its new path, changed-2.tif, and removed under its old path.
      assertEquals(set("acme:./changed-2.tif", "acme:./added.tif", "acme:./removed.tif deleted"), updates);
    } finally {
      // context stays null if a step fails before it is built, so close it only when it exists.
      if (context != null) {
        context.close();
      }
      System.clearProperty("catalogDatabase.port");
      System.clearProperty("catalog.sourceDir");
      System.clearProperty("catalog.compiledDir");
      mongo.shutdownNow();
      FileUtils.deleteDirectory(dir);
    }
  }

  private static void write(File dir, String name, String text) throws Exception {
    FileUtils.writeStringToFile(new File(dir, name), text, "UTF-8");
  }

  private static HashSet<String> set(String... values) {
    return new HashSet<String>(Arrays.asList(values));
  }
}
