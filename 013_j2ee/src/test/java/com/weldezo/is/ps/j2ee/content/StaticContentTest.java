/*
 * Tests the /static/ servlet end to end. start() writes catalog settings, record tables, a rule
 * set and content files into the site, and registers a filter that fakes the client address. It
 * then starts a second HTTP server on a free loopback port for redirected misses, and starts the
 * application with settings pointing at both. Each test opens URLs through app and checks status
 * codes, headers and bodies. The three static fields are set once before all tests and torn down
 * once after them, so the tests must not change the files.
 */
package com.weldezo.is.ps.j2ee.content;

import com.weldezo.is.ps.j2ee.StandInSite;
import com.weldezo.is.ps.j2ee.WebApplication;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Static content over HTTP (/static/...): the web application with the catalogs "acme" (static content records
 * under the folder acme) and "locked" (a client address filter, a rule allowing direct access), looked up over
 * HTTP, and a second server the missing files are redirected to.
 */
public class StaticContentTest {
  /**
   * Holds the catalogs and content written in start(); closed in stop().
   */
  private static StandInSite site;
  /**
   * Answers the redirects for files missing from the content folder.
   */
  private static HttpServer origin;
  /**
   * The running web application each test opens its URLs through.
   */
  private static WebApplication app;

  /**
   * The client's address as the header X-Remote-Addr gives it (loopback clients pass every address filter).
   */
  public static class RemoteAddress implements Filter {
    /**
     * Needs no setup.
     */
    public void init(FilterConfig config) {
    }

    /**
     * Lets one test decide which address a catalog's clientAddressFilter sees, without using real
     * remote clients.
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {
      final String address = ((HttpServletRequest) request).getHeader("X-Remote-Addr");
      // The request is wrapped only when the header is present, so requests without it keep their
      // real loopback address.
      chain.doFilter(address == null ? request : new HttpServletRequestWrapper((HttpServletRequest) request) {
        public String getRemoteAddr() {
          return address;
        }
      }, response);
    }

    public void destroy() {
    }
  }

  @BeforeClass
  public static void start() throws Exception {
    site = new StandInSite("static-content", "");
    site.write("catalogs/acme.ini", "rootId=acme\nrootPath=acme\nerrorDetail=DETAILED\n");
    // Tab-separated records under the header's columns; a short row leaves its trailing columns
    // empty. notes.txt gets userType "text", v.mp4 a video bit rate, and clip is an IS record
    // whose imageSet names v.mp4 as a VideoSet.
    site.write("catalogs/acme.txt", "id\ttype\tpath\tuserData\tuserType\timageSet\tassetType\tvideoBitRate\n"
        + "help.html\tSTATIC\tdocs/help.html\ttitle=Help\nnotes.txt\tSTATIC\tdocs/notes.txt\t\ttext\n"
        + "data.json\tSTATIC\tdocs/data.json\nbig.json\tSTATIC\tdocs/big.json\ngone.txt\tSTATIC\tdocs/gone.txt\n"
        + "v.mp4\tSTATIC\tdocs/v.mp4\t\t\t\t\t500000\nclip\tIS\t\t\t\tv.mp4\tVideoSet\n");
    site.write("catalogs/locked.ini", "rootId=locked\nrootPath=acme\nclientAddressFilter=10.9.8.0/24\n");
    site.write("catalogs/locked.txt", "id\ttype\tpath\nhelp.html\tSTATIC\tdocs/help.html\n");
    // Paths matching ^docs/ may be requested directly for STATIC records of the locked catalog.
    site.write("catalogs/locked.xml", "<ruleset><rule ALLOWDIRECTACCESS=\"STATIC\"><expression>^docs/</expression>"
        + "<substitution>docs/</substitution></rule></ruleset>");
    site.write("acme/docs/help.html", "<html>Help</html>");
    // This is 18 bytes: ten digits, a newline and the seven characters "notes" in quotes. The
    // range tests use that length.
    site.write("acme/docs/notes.txt", "0123456789\n\"notes\"");
    site.write("acme/docs/data.json", "{\"a\":1}");
    // The file is "[" plus 100 ones plus "]", 102 bytes, which is above the
    // staticContent.maxJsonFileSize of 64 set below.
    site.write("acme/docs/big.json", "[" + new String(new char[100]).replace('\0', '1') + "]");
    site.write("acme/docs/v.mp4", "video");
    site.filter(RemoteAddress.class, "/static/*");
    // Port 0 lets the system pick a free port; a backlog of 0 takes the default.
    origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // The handler echoes the request URI, so the test can check that the path and query reach this
    // server unchanged.
    origin.createContext("/static/acme/gone.txt", new HttpHandler() {
      public void handle(HttpExchange exchange) throws IOException {
        final byte[] body = ("from the origin: " + exchange.getRequestURI()).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(body);
        }
      }
    });
    origin.start();
    // Settings go in as key/value pairs. The redirect URL uses the origin's actual port, known
    // only after it has started.
    app = site.start("staticContent.rootDir", site.folder.getPath(), "staticContent.maxJsonFileSize", "64",
        "staticContent.errorRedirectUrl", "http://127.0.0.1:" + origin.getAddress().getPort());
  }

  @AfterClass
  public static void stop() throws Exception {
    site.close();
    // A delay of 0 stops the origin at once.
    origin.stop(0);
  }

  private static String body(HttpURLConnection connection) throws IOException {
    return new String(WebApplication.body(connection), "UTF-8");
  }

  @Test
  public void servesAWholeFileWithItsTypeAndExpiry() throws Exception {
    final HttpURLConnection file = app.open("/static/acme/help.html");
    assertEquals("<html>Help</html>", body(file));
    assertEquals("text/html", file.getContentType());
    // Expires minus now must fall within (3500000, 3600000] ms: an hour, with up to 100 s of slack
    // for the request.
    final long expires = file.getHeaderFieldDate("Expires", 0) - System.currentTimeMillis();
    assertTrue(expires > 3500000 && expires <= 3600000);
    assertEquals("bytes", file.getHeaderField("Accept-Ranges"));
  }

  @Test
  public void servesAByteRangeAloneAndSeveralAsMultipart() throws Exception {
    final HttpURLConnection range = app.open("/static/acme/notes.txt");
    // A range is inclusive, so 2-5 is four bytes, "2345"; the total after the slash is the file
    // length, 18.
    range.setRequestProperty("Range", "bytes=2-5");
    assertEquals(206, range.getResponseCode());
    assertEquals("bytes 2-5/18", range.getHeaderField("Content-Range"));
    assertEquals("2345", body(range));

    final HttpURLConnection ranges = app.open("/static/acme/notes.txt");
    // 0-0 is the first byte. -3 is the last three bytes, 15-17 of 18, which are e, s and the
    // closing quote. Two ranges come back as multipart parts.
    ranges.setRequestProperty("Range", "bytes=0-0,-3");
    assertTrue(ranges.getContentType().startsWith("multipart/byteranges; boundary="));
    final String parts = body(ranges);
    assertTrue(parts, parts.contains("Content-Range: bytes 0-0/18\r\n\r\n0\r\n") && parts.contains("bytes 15-17/18\r\n\r\nes\"\r\n"));
  }

  @Test
  public void aSuffixRangeAsLongAsTheFileOrLongerServesTheWholeFile() throws Exception {
    // A suffix equal to the length (18) or longer (30) is cut to the whole file, 0-17, and still
    // answered with 206.
    for (String suffix : new String[] {"-18", "-30"}) {
      final HttpURLConnection range = app.open("/static/acme/notes.txt");
      range.setRequestProperty("Range", "bytes=" + suffix);
      assertEquals(206, range.getResponseCode());
      assertEquals("bytes 0-17/18", range.getHeaderField("Content-Range"));
      assertEquals("0123456789\n\"notes\"", body(range));
    }
  }

  @Test
  public void answersNotModifiedSinceItsLastModified() throws Exception {
    final HttpURLConnection file = app.open("/static/acme/help.html");
    // The Last-Modified value of an earlier plain request is sent back as If-Modified-Since, so
    // the file counts as unchanged.
    file.setIfModifiedSince(app.open("/static/acme/help.html").getLastModified());
    assertEquals(304, file.getResponseCode());
    assertEquals("", body(file));
  }

  @Test
  public void reqPropsGivesTheFilesProperties() throws Exception {
    final String props = app.get("/static/acme/notes.txt?req=props");
    // The path is relative to the content root, and userType comes from the record's userType
    // column.
    assertTrue(props, props.contains("\nlength=18\npath=./acme/docs/notes.txt\nuserType=text\n"));
  }

  @Test
  public void reqUserdataGivesTheRecordsUserData() throws Exception {
    // The record's userData "title=Help" comes back as a JSON object.
    assertEquals("{\"title\":\"Help\"}", app.get("/static/acme/help.html?req=userdata,json"));
  }

  @Test
  public void reqExistsTellsWhetherTheRecordIsInTheCatalog() throws Exception {
    assertTrue(app.get("/static/acme/help.html?req=exists").endsWith("\ncatalogRecord.exists=1\n"));
    // An id missing from the catalog still answers, with exists=0.
    assertTrue(app.get("/static/acme/nothing.html?req=exists").endsWith("\ncatalogRecord.exists=0\n"));
  }

  @Test
  public void reqStaticGivesAJsonFileAsJsonpUpToMaxJsonFileSize() throws Exception {
    // handler and id wrap the JSON as a call cb(json,"n1"); the file is 7 bytes, within the
    // 64-byte limit.
    assertEquals("cb({\"a\":1},\"n1\");", app.get("/static/acme/data.json?req=static&handler=cb&id=n1"));
    final HttpURLConnection big = app.open("/static/acme/big.json?req=static");
    // big.json is 102 bytes, above 64, so it is refused.
    assertEquals(403, big.getResponseCode());
    assertTrue(body(big).contains("File exceeded size limits"));
  }

  @Test
  public void debugRecordDumpsTheRecord() throws Exception {
    final String record = app.get("/static/acme/notes.txt?debug=record");
    assertTrue(record, record.contains("\nname=notes.txt\n") && record.contains("\nrootId=acme\n") && record.contains("\ntype=STATIC\n"));
  }

  @Test
  public void debugCatalogDumpsTheRecordsCatalog() throws Exception {
    final String catalog = app.get("/static/acme/notes.txt?debug=catalog");
    assertTrue(catalog, catalog.contains("\nerrorDetail=DETAILED\n") && catalog.contains("\npath=./acme\nrootId=acme\n"));
  }

  @Test
  public void debugRulesetDumpsTheRuleSetsTransformation() throws Exception {
    final HttpURLConnection rules = app.open("/static/acme/notes.txt?debug=ruleset");
    assertEquals("text/xml", rules.getContentType());
    assertTrue(body(rules).contains("<transformation original_url=\"notes.txt?debug=ruleset\""));
  }

  @Test
  public void refusesAClientOutsideTheCatalogsAddressFilter() throws Exception {
    final HttpURLConnection outside = app.open("/static/locked/help.html");
    outside.setRequestProperty("X-Remote-Addr", "10.9.9.1");
    assertEquals(403, outside.getResponseCode());
    final HttpURLConnection byPath = app.open("/static/locked/docs/help.html");
    byPath.setRequestProperty("X-Remote-Addr", "10.9.9.1");
    assertEquals(403, byPath.getResponseCode());
    final HttpURLConnection inside = app.open("/static/locked/help.html");
    inside.setRequestProperty("X-Remote-Addr", "10.9.8.1");
    assertEquals(200, inside.getResponseCode());
  }

  @Test
  public void aRuleAllowingDirectAccessServesAFileByItsPath() throws Exception {
    assertEquals("<html>Help</html>", app.get("/static/locked/docs/help.html"));
    // Only the locked catalog has the direct-access rule, so the same path under acme is refused.
    assertEquals(403, app.open("/static/acme/docs/help.html").getResponseCode());
  }

  @Test
  public void aMissingFileComesFromTheRedirectServerUnlessNoRedirectIsAsked() throws Exception {
    // The missing file is fetched from staticContent.errorRedirectUrl with its path and query
    // kept, and the origin's Content-Type is passed through.
    final HttpURLConnection redirected = app.open("/static/acme/gone.txt?cache=off");
    assertEquals("from the origin: /static/acme/gone.txt?cache=off", body(redirected));
    assertEquals("text/plain", redirected.getContentType());

    // debug=no_redirect skips the origin and shows the 404 message, which names the record id and
    // the resolved file path.
    final HttpURLConnection missing = app.open("/static/acme/gone.txt?debug=no_redirect");
    assertEquals(404, missing.getResponseCode());
    assertEquals("Image not found: Resource not found: gone.txt (./acme/docs/gone.txt)", body(missing));
  }

  @Test
  public void refusesOtherMethodsThanGetHeadAndPost() throws Exception {
    final HttpURLConnection delete = app.open("/static/acme/help.html");
    // Any method other than GET, HEAD and POST gets 403 with the method named in the body.
    delete.setRequestMethod("DELETE");
    assertEquals(403, delete.getResponseCode());
    assertEquals("Unsupported method: DELETE", body(delete));
  }

  @Test
  public void answersAPostAsTheGetOfItsForm() throws Exception {
    final HttpURLConnection post = app.open("/static/acme/help.html");
    // The POST body is read as form parameters, so req=exists behaves as in the query string.
    post.setDoOutput(true);
    post.getOutputStream().write("req=exists".getBytes("UTF-8"));
    assertTrue(body(post).endsWith("\ncatalogRecord.exists=1\n"));
  }

  @Test
  public void forwardsAVideoManifestToTheImagePathsMbrSet() throws Exception {
    final String manifest = app.get("/static/acme/clip.m3u8");
    assertTrue(manifest, manifest.startsWith("#EXTM3U\n"));
    // A .m3u8 request for the clip must produce exactly what the image path's mbrset request in
    // m3u8 format gives.
    assertEquals(app.get("/image/acme/clip?req=mbrset&fmt=m3u8"), manifest);
  }
}
