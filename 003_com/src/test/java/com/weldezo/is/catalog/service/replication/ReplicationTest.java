package com.weldezo.is.catalog.service.replication;

import com.weldezo.is.catalog.CatalogAttributesBean;
import com.weldezo.is.catalog.CatalogRecord;
import com.weldezo.is.catalog.mongo.MongoCatalogAccessor;
import com.weldezo.is.catalog.service.publish.CatalogPublishService;
import com.weldezo.is.catalog.service.publish.PublishingAction;
import com.weldezo.is.catalog.util.ObjectTypeEnum;
import com.weldezo.is.ps.j2ee.WebApplication;
import com.weldezo.is.stubs.MongoStandIn;
import com.weldezo.is.util.AbstractPath;

import java.io.File;
import java.nio.file.Files;

import com.mongodb.MongoClient;
import de.bwaldvogel.mongo.MongoServer;
import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Replication in the web application, on the MongoDB stand-in: the publish service's writes copied to a second
 * catalog database, and assets pulled from a peer (a second web application) as the update log names them.
 */
public class ReplicationTest {

  /**
   * Every property either test may set. tearDown clears all of them so no setting carries over
   * into the next test.
   */
  private static final String[] SETTINGS = {"catalogDatabase.port", "catalogReplica.port", "catalogReplica.name",
      "catalog.compiledDir", "assetReplicator.rootPath", "assetReplicator.tmpPath", "assetReplicator.threads",
      "assetReplicator.servers"};

  private MongoServer mongo;
  private File dir;

  @Before
  public void setUp() throws Exception {
    mongo = MongoStandIn.start(0);
    dir = Files.createTempDirectory("replication").toFile();
    System.setProperty("catalogDatabase.port", String.valueOf(mongo.getLocalAddress().getPort()));
  }

  @After
  public void tearDown() throws Exception {
    for (String setting : SETTINGS) {
      System.clearProperty(setting);
    }
    mongo.shutdownNow();
    FileUtils.deleteDirectory(dir);
  }

  @Test
  public void aPublishedRecordAppearsInTheSecondDatabase() throws Exception {
    // Same server as the main database, but the name replica keeps the copy in a database of its
    // own.
    System.setProperty("catalogReplica.port", String.valueOf(mongo.getLocalAddress().getPort()));
    System.setProperty("catalogReplica.name", "replica");
    System.setProperty("catalog.compiledDir", new File(dir, "compiled").getPath());
    // The replica is read only after this application is closed.
    try (WebApplication app = new WebApplication()) {
      publish(app, PublishingAction.CREATE, "shoes/red.tif", 100L);
    }
    final MongoCatalogAccessor replica = new MongoCatalogAccessor(
        new MongoClient("127.0.0.1", mongo.getLocalAddress().getPort()), "replica");
    try {
      assertEquals("./shoes/red.tif", replica.getRecord("acme", "red", ObjectTypeEnum.IS).get().getPath().toString());
      // The alias entry for the published catalog maps acme to itself.
      assertEquals("acme", replica.companyAliases().get("acme").get());
    } finally {
      replica.dispose();
    }
  }

  @Test
  public void anAssetChangedOnAPeerIsPulledAfterItsUpdateLogEntry() throws Exception {
    final File peerRoot = folder("peer");
    // The peer starts with these values, which are replaced below before the second application
    // starts.
    System.setProperty("catalog.compiledDir", new File(dir, "peer-compiled").getPath());
    System.setProperty("assetReplicator.rootPath", peerRoot.getPath());
    try (WebApplication peer = new WebApplication()) {
      final File root = folder("root");
      System.setProperty("catalog.compiledDir", new File(dir, "compiled").getPath());
      System.setProperty("assetReplicator.rootPath", root.getPath());
      System.setProperty("assetReplicator.tmpPath", folder("tmp").getPath());
      System.setProperty("assetReplicator.threads", "2");
      // A semicolon-separated server list in which the peer's URL comes second, after one on port
      // 1.
      System.setProperty("assetReplicator.servers", "http://127.0.0.1:1;" + peer.url(""));
      try (WebApplication ignored = new WebApplication()) {
        final File asset = new File(peerRoot, "shoes/red.tif");
        FileUtils.writeStringToFile(asset, "red", "UTF-8");
        publish(peer, PublishingAction.CREATE, "shoes/red.tif", 100L);
        awaitContent("red", new File(root, "shoes/red.tif"));

        FileUtils.writeStringToFile(asset, "RED", "UTF-8");
        // The later modification time, together with the TOUCH at 200, marks the asset as changed
        // so it is pulled again.
        asset.setLastModified(System.currentTimeMillis() + 2000);
        publish(peer, PublishingAction.TOUCH, "shoes/red.tif", 200L);
        awaitContent("RED", new File(root, "shoes/red.tif"));
      }
    }
  }

  private static void publish(WebApplication app, PublishingAction action, String path, long lastModified) throws Exception {
    final CatalogPublishService service = app.context().getBean(CatalogPublishService.class);
    final CatalogAttributesBean catalog = new CatalogAttributesBean("acme");
    catalog.setLastModified(lastModified);
    // Updates the acme catalog to the record's time before each record is published.
    service.updateCatalogs(PublishingAction.UPDATE, catalog);
    final CatalogRecord record = CatalogRecord.catalogRecord("red", ObjectTypeEnum.IS);
    record.setRootId("acme");
    record.setPath(new AbstractPath(path));
    record.setLastModified(lastModified);
    // One record gives one result, which must be SUCCEEDED.
    assertEquals("SUCCEEDED", service.updateRecords(action, new CatalogRecord[]{record})[0].status.toString());
  }

  private File folder(String name) {
    final File result = new File(dir, name);
    // Fails the test if the folder already exists or cannot be made.
    assertTrue(result.mkdir());
    return result;
  }

  private static void awaitContent(String expected, File file) throws Exception {
    // Polls up to 100 times with 100 ms sleeps, about ten seconds, and stops once the file exists
    // with the expected text. Otherwise the final assert reports what is there.
    for (int i = 0; i < 100 && !(file.isFile() && expected.equals(FileUtils.readFileToString(file, "UTF-8"))); i++) {
      Thread.sleep(100);
    }
    assertEquals(expected, FileUtils.readFileToString(file, "UTF-8"));
  }
}
