/*
 * Builds a site with three PNGs, two dummy MP4 files and two catalogs, then starts the application
 * once for all tests with the site folder as static content root. Each test sends GET requests for
 * a text request type and checks the answer's structure, with values traced back to the catalog
 * rows and image sizes written in start(). The shop catalog has a save path and plain has none,
 * which is what the save test contrasts. Unknown ids are expected to give 404.
 */
package com.weldezo.is.ps.j2ee;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.HttpURLConnection;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The request types answered in text over HTTP (server props, user data, media sets, fvctx, MBR
 * sets) and saves to files, with the image server and cache server stand-ins; catalog "shop"
 * (images, a spin set, videos and a video set, a media set of them, a save path) and "plain" (no
 * save path), looked up through the lookup service over HTTP.
 */
public class TextRequestsTest {
  private static StandInSite site;
  private static WebApplication app;

  @BeforeClass
  public static void start() throws Exception {
    site = new StandInSite("text-requests", "");
    // The sizes here are the dx and dy values the set and fvctx answers are checked against: shoe
    // 300x200, spin 100x150.
    ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", site.file("media/shoe.png"));
    ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", site.file("media/swatch.png"));
    ImageIO.write(new BufferedImage(100, 150, BufferedImage.TYPE_INT_RGB), "png", site.file("media/spin.png"));
    FileUtils.writeByteArrayToFile(site.file("media/videos/low.mp4"), new byte[1000]);
    FileUtils.writeByteArrayToFile(site.file("media/videos/high.mp4"), new byte[3000]);
    // savePath /saved/ is where savetofile writes for this catalog, below it the rootPath media.
    site.write("catalogs/shop.ini", "rootId=shop\nrootPath=media\nsavePath=/saved/\n");
    // Tab-separated rows with trailing columns left off. The userData \n is a literal backslash-n
    // in the file, which the userdata answer is expected to turn into a line break. The outfit set
    // lists items separated by commas with fields separated by semicolons, and ends with gone,
    // which has no row.
    site.write("catalogs/shop.txt", "id\ttype\tpath\timageSet\tuserData\tassetType\tvideoSize\tvideoBitRate\ttotalStreamBitRate\n"
        + "shoe\tIS\tshoe.png\t\tcolor=red\\nsize=42\n"
        + "swatch\tIS\tswatch.png\n"
        + "note\tIS\tshoe.png\t\tjust a note\n"
        + "s1\tIS\tspin.png\ns2\tIS\tspin.png\n"
        + "spin\tIS\t\ts1,s2\t\tSpinSet\n"
        + "low.mp4\tSTATIC\tvideos/low.mp4\t\ttitle=Low\t\t320,180\t500000\n"
        + "high.mp4\tSTATIC\tvideos/high.mp4\t\t\t\t1280,720\t\t2000000\n"
        + "clips\tIS\t\tlow.mp4,high.mp4\t\tVideoSet\n"
        + "outfit\tIS\t\tshoe;swatch;img,spin;;spin,low.mp4;;video,gone\tseason=summer\n");
    site.write("catalogs/plain.ini", "rootId=plain\nrootPath=media\n");
    site.write("catalogs/plain.txt", "id\tpath\nshoe\tshoe.png\n");
    // Static content is served from the site folder, so video paths such as media/videos/low.mp4
    // resolve inside it.
    app = site.start("staticContent.rootDir", site.folder.getPath());
  }

  @AfterClass
  public static void stop() throws Exception {
    site.close();
  }

  @Test
  public void anEmptyRequestAnswersTheServerPropsAndDebugAddsTheServersState() throws Exception {
    final HttpURLConnection plain = app.open("/image/");
    assertEquals("no-store", plain.getHeaderField("Cache-Control"));
    final String[] lines = new String(WebApplication.body(plain), "UTF-8").split("\n");
    assertEquals("#S7Z OK", lines[0]);
    assertEquals(3, lines.length);
    assertTrue(lines[2].startsWith("copyright="));
    final String debug = app.get("/image/?req=serverprops&debug=serverprops");
    assertTrue(debug, debug.contains("\nprotocol.version=2.3\n") && debug.contains("\nimageServer.version=stand-in")
        && debug.contains("\nserver.usingCatalogServer=true\n") && debug.contains("\nserver.startTime="));
  }

  @Test
  public void userDataInEachFormat() throws Exception {
    assertEquals("color=red\nsize=42\n", app.get("/image/shop/shoe?req=userdata"));
    // note's user data is plain text, not name=value pairs, and the props format returns it
    // unchanged.
    assertEquals("just a note", app.get("/image/shop/note?req=userdata,props"));
    assertTrue(app.get("/image/shop/shoe?req=userdata,xml").endsWith("<userdata color=\"red\" size=\"42\"/>"));
    assertEquals("{\"color\":\"red\",\"size\":\"42\"}", app.get("/image/shop/shoe?req=userdata,json"));
    // The javascript format wraps the JSON in a call to the handler parameter, with id passed as a
    // string second argument.
    final HttpURLConnection script = app.open("/image/shop/shoe?req=userdata,javascript&id=7&handler=show");
    assertTrue(script.getContentType().startsWith("text/javascript"));
    assertEquals("show({\"color\":\"red\",\"size\":\"42\"},\"7\");", new String(WebApplication.body(script), "UTF-8"));
    assertEquals(404, app.open("/image/shop/gone?req=userdata").getResponseCode());
  }

  @Test
  public void aMediaSetInXmlAndJson() throws Exception {
    final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
        new ByteArrayInputStream(WebApplication.body(app.open("/image/shop/outfit?req=set"))));
    final XPath xpath = XPathFactory.newInstance().newXPath();
    // the missing image "gone" is left out
    assertEquals("media_set 3 summer", xpath.evaluate("concat(/set/@type, ' ', count(/set/item), ' ', /set/userdata/@season)", doc));
    // The first item pairs shoe as image with swatch as its s element, and takes shoe.png's
    // 300x200 and shoe's user data.
    assertEquals("shop/shoe shop/swatch 300x200 red", xpath.evaluate(
        "concat(/set/item[1]/i/@n, ' ', /set/item[1]/s/@n, ' ', /set/item[1]/@dx, 'x', /set/item[1]/@dy, ' ', /set/item[1]/userdata/@color)", doc));
    // The spin item nests a spin set of s1 and s2, each 100 wide from spin.png.
    assertEquals("spin spin 2 100", xpath.evaluate(
        "concat(/set/item[2]/@type, ' ', /set/item[2]/set/@type, ' ', count(/set/item[2]/set/item), ' ', /set/item[2]/set/item[2]/@dx)", doc));
    // bitrate 500000 and title Low come from low.mp4's videoBitRate and userData columns.
    assertEquals("video media/videos/low.mp4 500000 Low", xpath.evaluate(
        "concat(/set/item[3]/@type, ' ', /set/item[3]/v/@path, ' ', /set/item[3]/v/@bitrate, ' ', /set/item[3]/userdata/@title)", doc));

    final HttpURLConnection json = app.open("/image/shop/outfit?req=set,json");
    assertTrue(json.getContentType().startsWith("application/json"));
    final JSONObject set = JSONObject.fromObject(new String(WebApplication.body(json), "UTF-8")).getJSONObject("set");
    final JSONArray items = set.getJSONArray("item");
    assertEquals(3, items.size());
    assertEquals("shop/swatch", items.getJSONObject(0).getJSONObject("s").getString("n"));
    assertEquals(2, items.getJSONObject(1).getJSONObject("set").getJSONArray("item").size());
    // dx 320 is the first part of low.mp4's videoSize 320,180.
    assertEquals("320", items.getJSONObject(2).getJSONObject("v").getString("dx"));
  }

  @Test
  public void theFvctxOfAnImageAndOfAnImageSet() throws Exception {
    // Without a version the answer carries pv 3.0, and fvctx,4 gives 4.0. iv may be any word
    // characters.
    assertTrue(app.get("/image/shop/shoe?req=fvctx").matches(
        "(?s).*<set n=\"\" pv=\"3.0\" type=\"img_set\"><item dx=\"300\" dy=\"200\" iv=\"\\w+\"><i n=\"shop/shoe\"/>"
        + "<userdata color=\"red\" size=\"42\"/></item></set>"));
    assertTrue(app.get("/image/shop/spin?req=fvctx,4").matches(
        "(?s).*<set n=\"\" pv=\"4.0\" type=\"img_set\"><item dx=\"100\" dy=\"150\" iv=\"\\w+\"><i n=\"shop/s1\"/></item>"
        + "<item dx=\"100\" dy=\"150\" iv=\"\\w+\"><i n=\"shop/s2\"/></item></set>"));
    assertEquals(404, app.open("/image/shop/gone?req=fvctx").getResponseCode());
  }

  @Test
  public void anMbrSetOfAVideoSet() throws Exception {
    // BANDWIDTH is low.mp4's videoBitRate 500000 and high.mp4's totalStreamBitRate 2000000, since
    // high's videoBitRate column is empty.
    assertEquals("#EXTM3U\n#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=500000,RESOLUTION=320x180\nmedia/videos/low.mp4\n"
        + "#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=2000000,RESOLUTION=1280x720\nmedia/videos/high.mp4\n",
        app.get("/image/shop/clips?req=mbrset&fmt=m3u8"));
    // The manifest gives bitrates in thousands, so 500000 becomes 500 and 2000000 becomes 2000.
    assertTrue(app.get("/image/shop/clips?req=mbrset").endsWith("<manifest><id>clips</id><streamType>recorded</streamType>"
        + "<media bitrate=\"500\" height=\"180\" url=\"media/videos/low.mp4\" width=\"320\"/>"
        + "<media bitrate=\"2000\" height=\"720\" url=\"media/videos/high.mp4\" width=\"1280\"/></manifest>"));
  }

  @Test
  public void savesARenderedImageUnderTheCatalogsSavePathOnly() throws Exception {
    // Width 150 from 300x200 keeps the aspect ratio, giving height 100. The file lands at savePath
    // saved, then rootPath media, then the name out/copy.png.
    assertTrue(app.get("/image/shop/shoe?req=savetofile&name=out/copy.png&fmt=png&wid=150").endsWith("\nstatus=done\n"));
    final BufferedImage saved = ImageIO.read(new File(site.folder, "saved/media/out/copy.png"));
    assertEquals(150, saved.getWidth());
    assertEquals(100, saved.getHeight());

    // A name climbing out with ../ is refused with 403 and the body Illegal path.
    final HttpURLConnection leaving = app.open("/image/shop/shoe?req=savetofile&name=../../copy.png");
    assertEquals(403, leaving.getResponseCode());
    assertEquals("Illegal path", new String(WebApplication.body(leaving), "UTF-8"));
    // The plain catalog has no savePath, so any save is refused.
    final HttpURLConnection noPath = app.open("/image/plain/shoe?req=savetofile&name=copy.png");
    assertEquals(403, noPath.getResponseCode());
    // Neither refused save wrote copy.png into the site folder.
    assertTrue(!new File(site.folder, "copy.png").exists());
  }
}
