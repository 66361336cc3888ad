/*
 * Runs the web application over HTTP against a StandInSite holding the IR catalog "acme". It
 * contains a white 100x50 room with wall and floor objects, a black image record, a green error
 * image, user data, a rule set and two colour materials. Each test requests /render or /image
 * paths through app and checks pixels, property texts, status codes or bodies. The sessions s1 and
 * s2 keep render state across requests, so each test that uses a session needs its own id.
 */
package com.weldezo.is.ps.j2ee;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.net.HttpURLConnection;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Image rendering over HTTP (/render/...) with the stand-ins: the IR catalog of "acme" holds the vignette "room",
 * 100x50 white pixels whose wall is the upper 30 rows and whose floor the lower 20, and the colour materials
 * "red" and "blue".
 */
public class ImageRenderingTest {
  /**
   * These are RGB values without alpha; they are compared against rgb(), which masks the alpha
   * byte away.
   */
  private static final int WHITE = 0xffffff;
  private static final int RED = 0xff0000;
  private static final int BLUE = 0x0000ff;

  private static StandInSite site;
  private static WebApplication app;

  @BeforeClass
  public static void start() throws Exception {
    site = new StandInSite("image-rendering", "errorDetail=DETAILED\n");
    final BufferedImage room = new BufferedImage(100, 50, BufferedImage.TYPE_INT_RGB);
    // fillRect uses the Graphics object's default colour, which is white for a BufferedImage, so
    // the room starts all white, as the WHITE assertions expect.
    room.getGraphics().fillRect(0, 0, 100, 50);
    ImageIO.write(room, "png", site.file("images/room.png"));
    // A new TYPE_INT_RGB image holds only zero pixels, so black.png is black without any drawing.
    ImageIO.write(new BufferedImage(100, 50, BufferedImage.TYPE_INT_RGB), "png", site.file("images/black.png"));
    site.write("images/room.png.objects", "wall=0,0,100,30\nfloor=0,30,100,20\n");
    // This 40x20 green image becomes the catalog's irErrorImage, and the failure test checks for
    // exactly that size and colour.
    final BufferedImage oops = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
    final Graphics green = oops.getGraphics();
    green.setColor(Color.GREEN);
    green.fillRect(0, 0, 40, 20);
    ImageIO.write(oops, "png", site.file("images/oops.png"));
    site.write("catalogs/acme.ini", "rootId=acme\nrootPath=images\nirErrorImage=images/oops.png\n");
    site.write("catalogs/acme.txt", "id\tpath\nblack\tblack.png\n");
    site.write("catalogs/acme.vnt.txt", "id\tpath\tmodifier\tuserData\nroom\troom.png\tobj=wall\tcolour=white\n");
    // The first rule rewrites colour= to src=, and the second strips a leading old/ from the path.
    site.write("catalogs/acme.xml", "<ruleset><rule><expression>colour=</expression><substitution>src=</substitution></rule>"
        + "<rule><expression>^old/</expression><substitution></substitution></rule></ruleset>");
    site.write("catalogs/acme.mat.txt", "id\ttype\tcolor\nred\tCOLOR\tff0000\nblue\tCOLOR\t0000ff\n");
    app = site.start();
  }

  @AfterClass
  public static void stop() throws Exception {
    site.close();
  }

  private static int rgb(BufferedImage image, int x, int y) {
    return image.getRGB(x, y) & 0xffffff;
  }

  @Test
  public void rendersAVignetteWithAMaterialOnAnObject() throws Exception {
    // the record's obj=wall takes the query's red
    final BufferedImage image = app.image("/render/acme/room?src=red&fmt=png");
    assertEquals(100, image.getWidth());
    // The point y=10 lies in the wall rows 0 to 29, and y=40 lies in the floor rows 30 to 49.
    assertEquals(RED, rgb(image, 50, 10));
    assertEquals(WHITE, rgb(image, 50, 40));
  }

  @Test
  public void theRuleSetRewritesTheRequest() throws Exception {
    assertEquals(RED, rgb(app.image("/render/acme/room?colour=red&fmt=png"), 50, 10));
    assertEquals(RED, rgb(app.image("/render/acme/old/room?src=red&fmt=png"), 50, 10));
  }

  @Test
  public void aSessionRequestWithoutPathRendersThePreviousOnesVignetteOnItsRenderState() throws Exception {
    // The first request on s1 selects the floor and paints it red, and that state stays with the
    // session.
    assertEquals(RED, rgb(app.image("/render/acme/room?id=s1&obj=floor&src=red&fmt=png"), 50, 40));
    // the catalog's path stands for acme/room: its record's obj=wall takes the blue, the floor keeps its red
    final BufferedImage second = app.image("/render/acme?id=s1&src=blue&fmt=png");
    assertEquals(BLUE, rgb(second, 50, 10));
    assertEquals(RED, rgb(second, 50, 40));
  }

  @Test
  public void anIrLayerOfAnImageRequestRenders() throws Exception {
    final BufferedImage image = app.image("/image/acme/black?fmt=png&layer=1&src=ir{acme/room?src=blue}");
    assertEquals(BLUE, rgb(image, 50, 10));
    assertEquals(WHITE, rgb(image, 50, 40));
  }

  @Test
  public void contentsListsTheVignettesObjects() throws Exception {
    final String contents = app.get("/render/acme/room?req=contents");
    assertTrue(contents, contents.contains("vignette.objects=wall,floor\n") && contents.contains("vignette.selectedObject=wall\n"));
  }

  @Test
  public void propsTellTheRenderedSizeAndWhetherTheServerCacheHoldsIt() throws Exception {
    // Before any render at this size the cache holds nothing. The render in between stores the
    // image, so the same props request then reports a hit.
    assertTrue(app.get("/render/acme/room?req=props&wid=50&fmt=png").contains("cache.hit=false\n"));
    app.image("/render/acme/room?wid=50&fmt=png");
    final String props = app.get("/render/acme/room?req=props&wid=50&fmt=png");
    assertTrue(props, props.contains("image.width=50\n") && props.contains("image.type=image/png\n") && props.contains("cache.hit=true\n"));
  }

  @Test
  public void imagePropsTellTheVignettesSize() throws Exception {
    final String props = app.get("/render/acme/room?req=imageprops&wid=50");
    // imageprops reports the vignette's own 100x50 size, not the wid=50 that the query asks for.
    assertTrue(props, props.contains("image.path=./images/room.png\n") && props.contains("image.width=100\n") && props.contains("image.height=50\n"));
  }

  @Test
  public void hotspotsMapTheObjectsInTheRenderedImage() throws Exception {
    final String map = app.get("/render/acme/room?req=hotspots&wid=50");
    // At wid=50 the object rectangles halve and are written as corners: the floor 0,30,100,20
    // becomes 0,15,50,10, which is 0,15 to 50,25.
    assertTrue(map, map.contains("<area alt=\"wall\" coords=\"0,0,50,15\" shape=\"rect\"/>")
                    && map.contains("<area alt=\"floor\" coords=\"0,15,50,25\" shape=\"rect\"/>"));
  }

  @Test
  public void validateAnswersOk() throws Exception {
    // Only the first line is fixed; the second line carries the current date.
    assertEquals("#S7Z OK", app.get("/render/acme/room?req=validate&src=red").split("\n")[0]);
  }

  @Test
  public void userDataIsTheVignetteRecordsOwn() throws Exception {
    assertTrue(app.get("/render/acme/room?req=userdata").contains("\ncolour=white\n"));
  }

  @Test
  public void serverPropsTellTheBuild() throws Exception {
    assertTrue(app.get("/render/acme/room?req=serverprops").contains("\nserver.version=1.0-SNAPSHOT\n"));
  }

  @Test
  public void resolveRequestGivesTheQueryWithTheRecordsModifier() throws Exception {
    final String resolved = app.get("/render/acme/room?req=resolverequest&src=red");
    // The resolved query holds the record's obj=wall together with the query's own req and src.
    assertTrue(resolved, resolved.contains("request.query=obj=wall&req=resolverequest&src=red\n") && resolved.contains("vignette=./images/room.png\n"));
  }

  @Test
  public void releaseFileLetsTheSessionStartAnew() throws Exception {
    app.image("/render/acme/room?id=s2&obj=floor&src=red&fmt=png");
    assertEquals("#S7Z OK", app.get("/render/acme?id=s2&req=releasefile").split("\n")[0]);
    // the floor's red is gone with the render state; the selection of the floor stays
    final BufferedImage image = app.image("/render/acme?id=s2&fmt=png");
    assertEquals(WHITE, rgb(image, 50, 40));
  }

  @Test
  public void debugModesShowTheCatalogRecordRulesSceneStateAndStatistics() throws Exception {
    assertTrue(app.get("/render/acme/room?debug=record").contains("\nname=room\n"));
    assertTrue(app.get("/render/acme/room?debug=catalog").contains("\nrootId=acme\n"));
    final String rules = app.get("/render/acme/room?debug=ruleset");
    assertTrue(rules, rules.contains("<transformation original_url=\"room?"));
    assertEquals(WHITE, rgb(app.image("/render/acme/room?debug=renderscene&src=red&fmt=png"), 50, 10));
    final String state = app.get("/render/acme/room?debug=renderstate&obj=floor");
    // object.floor.mask repeats the floor rectangle from the object file.
    assertTrue(state, state.contains("selectedObject=floor\n") && state.contains("object.floor.mask=0,30,100,20\n"));
    assertTrue(app.get("/render/acme/room?debug=serverstatistics").contains("\nserver.sessions="));
    assertTrue(app.get("/render/acme/room?debug=responseprops&fmt=png").contains("content-type=image/png"));
  }

  @Test
  public void aFailedImageRequestAnswersTheCatalogsErrorImageAndATextRequestTheError() throws Exception {
    for (String path : new String[]{"/render/acme/room?src=nosuchmat&fmt=png", "/render/acme/nothere?fmt=png"}) {
      // Both an unknown material and an unknown record answer the 40x20 green error image, and
      // 20,10 is its centre.
      assertEquals(Arrays.<Object>asList(40, 20, "010"), WebApplication.sizeAndColors(app.image(path), 20, 10));
    }
    // A text request for a missing record gets 404 instead of the error image.
    assertEquals(404, app.open("/render/acme/nothere?req=contents").getResponseCode());
  }

  @Test
  public void anUnsupportedRequestTypeIsRefused() throws Exception {
    final HttpURLConnection connection = app.open("/render/acme/room?req=tmb");
    // req=tmb is answered under /image but refused with 403 under /render.
    assertEquals(403, connection.getResponseCode());
    assertTrue(new String(WebApplication.body(connection), "UTF-8").startsWith("Invalid request: Unsupported request type"));
  }
}
