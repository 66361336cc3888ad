package com.weldezo.is.agm.server;

import com.weldezo.is.ps.j2ee.StandInSite;
import com.weldezo.is.ps.j2ee.WebApplication;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.management.Attribute;
import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The FXG server over HTTP: the web application with the image server, cache server and AGM server
 * stand-ins (the pools start stubs/agm-server), catalog "acme" with FXG records.
 */
public class AgmServerTest {
  /**
   * 200 x 100 points: red on the left, a blue box top right, and a nested document (logo, yellow) bottom right.
   */
  private static final String BANNER = "<Graphic version=\"2.0\" viewWidth=\"200\" viewHeight=\"100\">"
      + "<Rect width=\"100\" height=\"100\"><fill><SolidColor color=\"#FF0000\"/></fill></Rect>"
      + "<Group x=\"100\"><Rect width=\"100\" height=\"50\"><fill><SolidColor color=\"#0000FF\"/></fill></Rect></Group>"
      + "<RichText x=\"10\" y=\"60\" fontSize=\"10\" color=\"#000000\">Sale</RichText>"
      + "<BitmapImage x=\"150\" y=\"50\" width=\"50\" height=\"50\" source=\"logo\"/></Graphic>";

  /**
   * Shared by every test; created in start() and closed in stop().
   */
  private static StandInSite site;
  private static WebApplication app;

  @BeforeClass
  public static void start() throws Exception {
    site = new StandInSite("agm-server", "errorDetail=DETAILED\n");
    // TYPE_INT_RGB starts black; the fillRect below paints the whole 200 x 100 area in the
    // graphics' default colour, giving the IS record "white" a uniform surface.
    final BufferedImage white = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
    white.getGraphics().fillRect(0, 0, 200, 100);
    ImageIO.write(white, "png", site.file("acme/white.png"));
    site.write("acme/banner.fxg", BANNER);
    site.write("acme/logo.fxg", "<Graphic version=\"2.0\" viewWidth=\"10\" viewHeight=\"10\">"
        + "<Rect width=\"10\" height=\"10\"><fill><SolidColor color=\"#FFFF00\"/></fill></Rect></Graphic>");
    site.write("acme/letter.fxg", "<Graphic version=\"2.0\" viewWidth=\"100\" viewHeight=\"100\">"
        + "<BitmapImage width=\"100\" height=\"50\" source=\"@Embed('contentStory.body')\"/></Graphic>");
    // Root id and path of catalog acme, so its records resolve under the acme folder, as the
    // "./acme/loop.fxg" path in the refusal test shows.
    site.write("catalogs/acme.ini", "rootId=acme\nrootPath=acme\n");
    site.write("acme/cove.fxg", "<Graphic version=\"2.0\" viewWidth=\"20\" viewHeight=\"20\">"
        + "<BitmapImage width=\"20\" height=\"20\" source=\"island\"/></Graphic>");
    // Its only BitmapImage names its own record, loop, so rendering it has to detect the
    // self-nesting.
    site.write("acme/loop.fxg", "<Graphic version=\"2.0\"><BitmapImage width=\"10\" height=\"10\" source=\"loop\"/></Graphic>");
    // Tab-separated rows of id, type and path. gone points at gone.fxg, which is never written,
    // and loop at the self-nesting document, both for the refusal test; island is an IS row on
    // white.png that cove draws as a bitmap.
    site.write("catalogs/acme.txt", "id\ttype\tpath\nbanner\tFXG\tbanner.fxg\nlogo\tFXG\tlogo.fxg\nletter\tFXG\tletter.fxg\n"
        + "white\tIS\twhite.png\nloop\tFXG\tloop.fxg\ngone\tFXG\tgone.fxg\ncove\tFXG\tcove.fxg\nisland\tIS\twhite.png\n");
    // Properties as name/value pairs: free start ports for the two FXG pools, the site folder as
    // the FXG root, and folders under the site for raw images and batch jobs.
    app = site.start("agm.startPort", String.valueOf(WebApplication.freePort()), "agm.startPortForFxg1",
        String.valueOf(WebApplication.freePort()), "agm.fxgFilesPath", site.folder.getPath(), "agm.imageServerSaveDirectory",
        site.path("raw"), "agm.batchJobBaseTempFolderPath", site.path("batch/temp"), "agm.batchJobBaseFinalOutputFolderPath",
        site.path("batch/final"), "agm.batchJobStatusFilesFolderPath", site.path("batch/status"));
  }

  @AfterClass
  public static void stop() throws Exception {
    site.close();
  }

  /**
   * Fetches path as an image and returns its size followed by what sizeAndColors reports for each
   * x, y pair in points.
   */
  private static List<Object> image(String path, int... points) throws IOException {
    return WebApplication.sizeAndColors(app.image(path), points);
  }

  @Test
  public void rendersAnFxgRecordAsPngAndPdf() throws Exception {
    // the nested document (logo) drawn bottom right
    assertEquals(Arrays.<Object>asList(100, 50, "100", "001", "110"), image("/image/acme/banner?fmt=png&wid=100", 10, 10, 90, 10, 90, 40));
    // The PDF keeps the banner's 200 x 100 view as its MediaBox and draws the RichText as a text
    // string. ISO-8859-1 maps each byte to one char, so the binary body can be searched as text.
    final HttpURLConnection pdf = app.open("/agm/acme/banner?fmt=pdf");
    assertEquals("application/pdf", pdf.getContentType());
    final String body = new String(WebApplication.body(pdf), "ISO-8859-1");
    assertTrue(body, body.startsWith("%PDF-") && body.contains("/MediaBox [0 0 200.0 100.0]") && body.contains("(Sale) Tj"));
  }

  @Test
  public void anFxgLayerOfAnImageRequestIsRenderedIntoIt() throws Exception {
    // the document moved right by 100 pixels over the white image
    assertEquals(Arrays.<Object>asList(200, 100, "111", "100"), image("/image/acme/white?fmt=png&layer=1&src=fxg{/acme/banner}&pos=100,0",
        10, 50, 150, 50));
  }

  @Test
  public void drawsABitmapWhoseRecordNameStartsWithIs() throws Exception {
    // The bitmap source island resolves through its IS catalog row to white.png, drawn at 20 x 20
    // and sampled at its centre.
    assertEquals(Arrays.<Object>asList(20, 20, "111"), image("/image/acme/cove?fmt=png", 10, 10));
  }

  @Test
  public void mergesTheContentStoriesIntoTheDocument() throws Exception {
    // A 10 x 5 story embedded into letter's 100 x 50 BitmapImage is expected inside a Group scaled
    // by 100 / 10 = 10.0, with its Rect written out as height then width.
    final String story = "<Graphic version=\"2.0\" viewWidth=\"10\" viewHeight=\"5\"><Rect width=\"10\" height=\"5\"/></Graphic>";
    // URL-encoded because the story travels as the contentStory.body query parameter that the
    // @Embed source names.
    final HttpURLConnection merge = app.open("/agm/acme/letter?req=merge&contentStory.body=" + URLEncoder.encode(story, "UTF-8"));
    assertEquals(200, merge.getResponseCode());
    assertTrue(merge.getContentType().startsWith("text/xml"));
    final String merged = new String(WebApplication.body(merge), "UTF-8");
    assertTrue(merged, merged.matches(".*<Group[^>]*scaleX=\"10.0\".*<Rect height=\"5\" width=\"10\"/></Group>.*"));
  }

  @Test
  public void answersThePoolAndTheAgmServerVersion() throws Exception {
    final String version = app.get("/agm/");
    assertEquals("#S7Z OK\n#S7Z AGM server stand-in 1.0\ncopyright: none, a stand-in\n", version);
    final String pool = app.get("/agm/?getPoolInfo");
    // The FXG 2 pool, idle 1 of max idle 2, is listed before the FXG 1 pool. Max active is matched
    // as \d+, so a value left by the JMX test still passes.
    assertTrue(pool, pool.matches("(?s)#S7Z OK\nFXG 2: active 0, idle 1, max active \\d+, max idle 2, ports \\d+\n.*FXG 1: .*"));
  }

  /**
   * The port of the first FXG 2 server, and its process's id.
   */
  private static String[] server() throws IOException {
    // Takes the first port on the FXG 2 line and the pid from the server_props debug page; either
    // assert fails the test if its format changes.
    final Matcher port = Pattern.compile("FXG 2: .*ports (\\d+)").matcher(app.get("/agm/?getPoolInfo"));
    assertTrue(port.find());
    final Matcher pid = Pattern.compile("pid=(\\d+)").matcher(app.get("/agm/?debug=server_props"));
    assertTrue(pid.find());
    return new String[]{port.group(1), pid.group(1)};
  }

  @Test
  public void anAgmServerThatStopsAnsweringIsReplaced() throws Exception {
    app.get("/agm/");
    final String[] before = server();
    // Kills the server process outright through the kill command, which needs a Unix host; waitFor
    // returning 0 means kill succeeded.
    assertEquals(0, new ProcessBuilder("kill", "-9", before[1]).start().waitFor());
    // The next render must still succeed, so the pool has to answer it with another process.
    assertEquals(200, app.open("/agm/acme/banner?fmt=png&wid=20").getResponseCode());
    final String[] after = server();
    assertNotEquals(before[1], after[1]);
    // The killed pid must be gone from /proc, which assumes a Linux-style process filesystem.
    assertFalse(new File("/proc/" + before[1]).exists());
  }

  @Test
  public void aPoolSizeSetOverJmxReachesThePool() throws Exception {
    // Sets the attribute on the MBean that the app registered in this JVM's platform MBean server;
    // the next pool info must report max active 7.
    ManagementFactory.getPlatformMBeanServer().setAttribute(new ObjectName("com.weldezo.is:type=AgmConfiguration"),
        new Attribute("MaxActiveThreads", 7));
    final String pool = app.get("/agm/?getPoolInfo");
    assertTrue(pool, pool.matches("(?s).*FXG 2: active 0, idle \\d, max active 7,.*"));
  }

  @Test
  public void enablingTheAgmServerOverJmxLeavesThePoolsWithoutAMaxServerAge() throws Exception {
    // Same MBean as the pool-size test; after enabling, no pool line may mention a max server age.
    ManagementFactory.getPlatformMBeanServer().setAttribute(new ObjectName("com.weldezo.is:type=AgmConfiguration"),
        new Attribute("Enabled", true));
    final String pool = app.get("/agm/?getPoolInfo");
    assertFalse(pool, pool.contains("max server age"));
  }

  @Test
  public void refusesAnUnknownRequestTypeAMissingDocumentAndADocumentNestedInItself() throws Exception {
    // An unknown req value gets 403 with a fixed message. gone has a catalog row but no file, so
    // it gets 404; loop nests itself, so it gets 500 with its path in the body.
    final HttpURLConnection unknown = app.open("/agm/acme/banner?req=bogus");
    assertEquals(403, unknown.getResponseCode());
    assertEquals("Problem parsing req modifier", new String(WebApplication.body(unknown), "UTF-8"));
    assertEquals(404, app.open("/agm/acme/gone?fmt=png").getResponseCode());
    final HttpURLConnection loop = app.open("/agm/acme/loop?fmt=png");
    assertEquals(500, loop.getResponseCode());
    assertTrue(new String(WebApplication.body(loop), "UTF-8").contains("nested in itself: ./acme/loop.fxg"));
  }
}
