package com.weldezo.is.ps.j2ee;

import com.weldezo.is.catalog.fid.CatalogCompiler;
import com.weldezo.is.mbeans.catalog.client.CatalogServerMBean;
import com.weldezo.is.util.ServerCacheUseEnum;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The image path over HTTP: the web application with the image server and cache server stand-ins, a
 * default catalog and "acme" (records with modifiers, a default image).
 */
public class ImageServingTest {
  private static StandInSite site;
  private static WebApplication app;
  /**
   * The server cache use the last request of each query left in its tracking attribute.
   */
  static final Map<String, Object> CACHE_USES = new ConcurrentHashMap<String, Object>();

  public static class Tracking implements Filter {
    public void init(FilterConfig config) {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {
      // The chain runs first so the attribute is read after the application has set it. The put
      // can happen after the client already has the response, which is why cacheUse waits.
      chain.doFilter(request, response);
      // Entries are keyed by the raw query string, so a later request with the same query replaces
      // the earlier value.
      CACHE_USES.put(((HttpServletRequest) request).getQueryString(), request.getAttribute("CacheUse"));
    }

    public void destroy() {
    }
  }

  @BeforeClass
  public static void start() throws Exception {
    site = new StandInSite("image-serving", "errorDetail=DETAILED\n");
    final BufferedImage image = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < 400; x++) {
      for (int y = 0; y < 200; y++) {
        // Columns 0 to 199 are red and columns 200 to 399 are blue.
        image.setRGB(x, y, x < 200 ? 0xff0000 : 0x0000ff);
      }
    }
    ImageIO.write(image, "png", site.file("images/red-blue.png"));
    // The 100x100 subimage starting at x=300 lies wholly in the blue half.
    ImageIO.write(image.getSubimage(300, 0, 100, 100), "png", site.file("images/blue.png"));
    // defaultImage=missing names the record answered for unknown ids. defaultExpiration=60000 is
    // the lifetime in milliseconds that the Expires check expects.
    site.write("catalogs/acme.ini", "rootId=acme\nrootPath=images\ndefaultImage=missing\ndefaultExpiration=60000\n");
    site.write("catalogs/acme.txt", "id\tpath\tmodifier\nrb\tred-blue.png\t\nsmall\tred-blue.png\twid=100&fmt=gif\n"
        + "missing\tblue.png\t\n");
    site.write("catalogs/plain.ini", "rootId=plain\nerrorDetail=BRIEF\n");
    site.write("catalogs/plain.txt", "id\tpath\ngone\tgone.png\n");
    site.write("catalogs/vector.ini", "rootId=vector\nrootPath=images\n");
    site.write("catalogs/vector.txt", "id\ttype\tpath\nlogo\tSVG\tlogo.svg\n");
    site.write("images/logo.svg", "<svg xmlns='http://www.w3.org/2000/svg' width='100' height='50'><rect width='50' height='50' "
        + "fill='lime'/><path d='M50,0h50v50H50z' style='fill:#ff0'/></svg>");
    // allowDirectAccess=STATIC lets the data.json record be served directly. The rule set strips
    // old/ and sets X-Moved, or forwards doc to data.json as static content.
    site.write("catalogs/moved.ini", "rootId=moved\nrootPath=images\nallowDirectAccess=STATIC\n");
    site.write("catalogs/moved.txt", "id\ttype\tpath\nblue\tIS\tblue.png\ndata.json\tSTATIC\tdata.json\n");
    site.write("catalogs/moved.xml", "<ruleset><rule ONMATCH=\"break\"><expression>^old/</expression><substitution></substitution>"
        + "<header Name=\"X-Moved\" Action=\"set\">yes</header></rule><rule ONMATCH=\"break\" FORWARDTO=\"STATIC\">"
        + "<expression>^doc(?=\\?|$)</expression><substitution>data.json</substitution></rule></ruleset>");
    site.write("images/data.json", "{\"a\":1}");
    site.filter(Tracking.class, "/image/*");
    app = site.start("staticContent.rootDir", site.folder.getPath());
  }

  @AfterClass
  public static void stop() throws Exception {
    site.close();
  }

  /**
   * The image's format, width and height, and its colours at the points x, y: "100" for red and so on.
   */
  private static List<Object> image(String path, int... points) throws IOException {
    // The reader is the first one ImageIO offers for the bytes, and its format name is
    // lower-cased.
    try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(app.ok(path)))) {
      final ImageReader reader = ImageIO.getImageReaders(in).next();
      reader.setInput(in);
      final List<Object> result = new ArrayList<Object>(Arrays.asList(reader.getFormatName().toLowerCase()));
      result.addAll(WebApplication.sizeAndColors(reader.read(0), points));
      return result;
    }
  }

  @Test
  public void servesImagesOfEachTypeAtTheirSizeAndFormatWithExpiry() throws Exception {
    // wid=200 halves 400x200 to 200x100, so 10,10 lies in the red half and 190,90 in the blue
    // half.
    assertEquals(Arrays.<Object>asList("png", 200, 100, "100", "001"), image("/image/acme/rb?wid=200&fmt=png", 10, 10, 190, 90));
    assertEquals(Arrays.<Object>asList("jpeg", 50, 25, "001"), image("/image/acme/rb?hei=25&fmt=jpeg&qlt=90", 40, 10));
    assertEquals(Arrays.<Object>asList("gif", 100, 50, "100"), image("/image/acme/small", 10, 10));
    // The region rgn=150,0,100,100 crosses the colour border at x=200, so at scale 1 its left half
    // is red and its right half blue.
    assertEquals(Arrays.<Object>asList("png", 100, 100, "100", "001"), image("/image/acme/rb?rgn=150,0,100,100&scl=1&fmt=png", 10, 10, 90, 90));
    // Fitting the 2:1 image into 400x400 leaves rows 0 to 99 and 300 to 399 in the bgc green. The
    // point 10,150 lands on the image's red.
    assertEquals(Arrays.<Object>asList("png", 400, 400, "010", "100"), image("/image/acme/rb?wid=400&hei=400&bgc=00ff00&fmt=png", 10, 10, 10, 150));
    // The 100x50 image sits centred in a white 100x100 thumbnail in rows 25 to 74, so 50,10 is
    // white and 10,50 is red.
    assertEquals(Arrays.<Object>asList("png", 100, 100, "111", "100"), image("/image/acme/rb?req=tmb&fmt=png", 50, 10, 10, 50));
    assertEquals(Arrays.<Object>asList("png", 64, 64, "001"), image("/image/acme/rb?req=tile&rect=256,0,64,64&fmt=png", 10, 10));
    assertEquals(Arrays.<Object>asList("png", 400, 200, "111"), image("/image/acme/rb?req=mask&fmt=png", 10, 10));
    // layer 1: "small" around 50,50; layer 2: a text box with a green background around the centre
    assertEquals(Arrays.<Object>asList("png", 400, 200, "100", "001", "010"), image("/image/acme/rb?fmt=png&layer=1&src=small"
        + "&pos=-150,-50&layer=2&text=" + URLEncoder.encode("{\\rtf1\\fs80 HH}", "UTF-8") + "&color=ffffff&bgcolor=00ff00&pos=0,0",
        10, 10, 60, 30, 200, 100));

    final HttpURLConnection image = app.open("/image/acme/rb?wid=100&fmt=png");
    // Expires minus now must fall within the catalog's 60000 ms, with up to 10 s allowed for the
    // request itself.
    final long expires = image.getHeaderFieldDate("Expires", 0) - System.currentTimeMillis();
    assertTrue(expires > 50000 && expires <= 60000);
    assertTrue(image.getHeaderField("Last-Modified") != null && image.getHeaderField("ETag") != null);
    final HttpURLConnection tile = app.open("/image/acme/rb?req=tile&rect=0,0,64,64&id=1&fmt=png");
    assertTrue(tile.getHeaderFieldDate("Expires", 0) - System.currentTimeMillis() > 364L * 24 * 3600 * 1000);
    assertEquals("no-store", app.open("/image/acme/rb?cache=off&fmt=png").getHeaderField("Cache-Control"));
  }

  @Test
  public void aRuleRewritesAPathThatIsNoRecordOntoARecordOrForwardsIt() throws Exception {
    // old/blue is no record. The first rule strips old/ and breaks, so the blue record is served
    // with the rule's X-Moved header.
    final HttpURLConnection moved = app.open("/image/moved/old/blue?fmt=png");
    assertEquals(200, moved.getResponseCode());
    assertEquals("yes", moved.getHeaderField("X-Moved"));
    assertEquals(Arrays.<Object>asList("png", 100, 100, "001"), image("/image/moved/old/blue?fmt=png", 10, 10));
    assertEquals("{\"a\":1}", app.get("/image/moved/doc"));
  }

  @Test
  public void rastersSvgRecordsAndSvgLayersOnTheImageServer() throws Exception {
    // The SVG is lime in its left half and #ff0 in its right half; at wid=50 the points 10,10 and
    // 40,10 fall in each half.
    assertEquals(Arrays.<Object>asList("png", 50, 25, "010", "110"), image("/image/vector/logo?wid=50&fmt=png", 10, 10, 40, 10));
    // At pos=0,0 the 40x20 layer covers x 180 to 219 and y 90 to 109, so 190,100 hits its lime
    // half and 210,100 its yellow half.
    assertEquals(Arrays.<Object>asList("png", 400, 200, "100", "010", "110"), image("/image/acme/rb?fmt=png&layer=1"
        + "&src=svg{vector/logo?wid=40&hei=20}&pos=0,0", 10, 10, 190, 100, 210, 100));
  }

  /**
   * The server cache use of the request of the path, once its filter has run.
   */
  private static Object cacheUse(String path) throws InterruptedException {
    // The key is the text after '?', as getQueryString returns it. A path without '?' gives
    // indexOf -1, so the whole path becomes the key.
    final String query = path.substring(path.indexOf('?') + 1);
    // The loop waits up to 500 times 10 ms, which is 5 s. If nothing arrives, remove returns null
    // and the assertion fails.
    for (int i = 0; i < 500 && !CACHE_USES.containsKey(query); i++) {
      Thread.sleep(10);
    }
    return CACHE_USES.remove(query);
  }

  @Test
  public void theDiskCacheServesTheSecondRequestUntilTheCatalogChanges() throws Exception {
    final String path = "/image/acme/rb?wid=120&fmt=png&op_invert=1";
    // req=loadcache fills the cache for this query, so the image request that follows reuses it.
    assertEquals("#S7Z OK", app.get(path + "&req=loadcache").split("\n")[0]);
    assertEquals(Arrays.<Object>asList("png", 120, 60, "011"), image(path, 10, 10));
    assertEquals(ServerCacheUseEnum.REUSED, cacheUse(path));

    ((CatalogServerMBean) app.context().getBean("catalogServer")).setCacheTimeout(0);
    Thread.sleep(1000);
    // Appends a record to acme.txt, reading and writing it as ISO-8859-1, and recompiles. After
    // that the cached entry is only validated, not reused.
    site.write("catalogs/acme.txt", FileUtils.readFileToString(site.file("catalogs/acme.txt"), "ISO-8859-1") + "new\tnew.png\t\n");
    ((CatalogCompiler) app.context().getBean("catalogCompiler")).compile();
    image(path);
    assertEquals(ServerCacheUseEnum.VALIDATED, cacheUse(path));
  }

  @Test
  public void validatesAnswersMessagesAndShowsTheCode() throws Exception {
    assertEquals("#S7Z OK", app.get("/image/acme/rb?req=validate&wid=100").split("\n")[0]);
    final HttpURLConnection message = app.open("/image/acme/rb?req=message&message=hello");
    assertEquals("hello", new String(WebApplication.body(message), "UTF-8"));
    assertEquals("no-store", message.getHeaderField("Cache-Control"));
    final String sleng = app.get("/image/acme/rb?wid=100&debug=sleng");
    assertTrue(sleng, sleng.contains("openImage \"./images/red-blue.png\"") && sleng.contains("scale 100.0"));
  }

  @Test
  public void aMissingImageFallsBackOrIsNotFoundAndABadModifierIsRefused() throws Exception {
    // acme's default image, at the size asked for
    assertEquals(Arrays.<Object>asList("png", 50, 50, "001"), image("/image/acme/nothere?wid=50&fmt=png", 10, 10));

    // plain names no default image, so a missing file is answered with 404 and the open error.
    final HttpURLConnection gone = app.open("/image/plain/gone?fmt=png");
    assertEquals(404, gone.getResponseCode());
    assertTrue(new String(WebApplication.body(gone), "UTF-8").startsWith("Unable to open image ./gone.png"));

    // plain's errors are BRIEF (the title), acme's DETAILED as the default catalog's
    final HttpURLConnection brief = app.open("/image/plain/gone?wid=abc");
    assertEquals(403, brief.getResponseCode());
    // plain's BRIEF level answers only the application error's title.
    assertEquals("Invalid value", new String(WebApplication.body(brief), "UTF-8"));
    final HttpURLConnection detailed = app.open("/image/acme/rb?wid=abc");
    assertEquals(403, detailed.getResponseCode());
    assertTrue(new String(WebApplication.body(detailed), "UTF-8").startsWith("Invalid value: wid=abc"));
  }
}
