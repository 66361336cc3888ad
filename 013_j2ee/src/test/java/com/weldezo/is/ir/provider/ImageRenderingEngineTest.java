/*
 * Drives rendering below the HTTP layer. setUp writes a vignette image with its object file, a
 * green texture and the files of a default catalog and of "acme" into a temporary folder. It then
 * starts WebApplication on the catalogs and ImageServerStandIn on the images, and opens one IPP
 * connection to it on the loopback address. Each test builds an IRRequest through build, which
 * runs the catalog's rule set before IRRequestBuilder, and decodes the rendered bytes with render.
 * All tests share the one server and connection, which tearDown releases before it removes the
 * folder.
 */
package com.weldezo.is.ir.provider;

import com.weldezo.is.catalog.client.CatalogServer;
import com.weldezo.is.catalog.util.IPAddressFilter;
import com.weldezo.is.catalog.util.ObjectTypeEnum;
import com.weldezo.is.ir.provider.defs.SessionRequestBean;
import com.weldezo.is.ir.provider.impl.IRRequestBuilder;
import com.weldezo.is.ir.provider.session.Session;
import com.weldezo.is.provider.RequestContextEnum;
import com.weldezo.is.provider.ruleset.RuleListProcessor;
import com.weldezo.is.ps.j2ee.RemoteRequestContext;
import com.weldezo.is.ps.j2ee.WebApplication;
import com.weldezo.is.sleng.CacheEnum;
import com.weldezo.is.sleng.ImageAccess;
import com.weldezo.is.sleng.ipp.IppConnectionFactory;
import com.weldezo.is.sleng.ipp.IppImageServer;
import com.weldezo.is.stubs.ImageServerStandIn;
import com.weldezo.is.util.callbacks.Option;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Image rendering through the image server stand-in: a vignette of 100x50 white pixels whose wall
 * (the upper 30 rows) and floor (the lower 20) take the materials a request applies, a red and a
 * blue colour and an all-green texture.
 */
public class ImageRenderingEngineTest {
  /**
   * These are ARGB values with full alpha, because getRGB on the TYPE_INT_ARGB images returns the
   * alpha byte too.
   */
  private static final int WHITE = 0xffffffff;
  private static final int RED = 0xffff0000;
  private static final int BLUE = 0xff0000ff;
  private static final int GREEN = 0xff00ff00;

  private static File folder;
  private static WebApplication app;
  private static ImageServerStandIn standIn;
  private static IppConnectionFactory connections;
  private static IppImageServer server;

  @BeforeClass
  public static void setUp() throws Exception {
    folder = new File(FileUtils.getTempDirectory(), "ir-engine-" + System.nanoTime());
    // Each object line reads name=x,y,width,height: the wall covers rows 0 to 29 of the 100x50
    // image and the floor covers rows 30 to 49.
    FileUtils.writeStringToFile(new File(folder, "images/room.png.objects"), "wall=0,0,100,30\nfloor=0,30,100,20\n", "UTF-8");
    ImageIO.write(image(100, 50, WHITE), "png", new File(folder, "images/room.png"));
    ImageIO.write(image(8, 8, GREEN), "png", new File(folder, "images/green.png"));
    FileUtils.writeStringToFile(new File(folder, "catalogs/default.ini"), "bgColor=ffffff\n", "UTF-8");
    // The macro greenfloor is what the first test writes as $greenfloor$ to send the green texture
    // to the floor.
    FileUtils.writeStringToFile(new File(folder, "catalogs/acme.ini"), "rootId=acme\nirMacros.greenfloor=obj=floor&src=green\n", "UTF-8");
    // The room record's modifier obj=wall selects the wall unless the query picks another object.
    // The plain record has no modifier.
    FileUtils.writeStringToFile(new File(folder, "catalogs/acme.vnt.txt"),
                                "id\tpath\tmodifier\nroom\troom.png\tobj=wall\nplain\troom.png\t\n", "UTF-8");
    FileUtils.writeStringToFile(new File(folder, "catalogs/acme.mat.txt"),
                                "id\ttype\tcolor\tpath\nred\tCOLOR\tff0000\t\nblue\t\t0000ff\t\ngreen\tTEXTURE\t\tgreen.png\n", "UTF-8");
    app = new WebApplication(new String[]{"catalog.sourceDir", new File(folder, "catalogs").getPath(), "catalog.compiledDir",
        new File(folder, "compiled").getPath()}, 0);
    // With port 0 the server listens on a port of its own choosing, and getPort tells the
    // connection factory which one it got.
    standIn = new ImageServerStandIn(0, new File(folder, "images"));
    connections = new IppConnectionFactory(InetAddress.getLoopbackAddress().getHostAddress(), standIn.getPort(), 5000);
    server = new IppImageServer(connections.getConnection());
  }

  @AfterClass
  public static void tearDown() throws Exception {
    // The connections close before the server they point to stops, and the application closes
    // before its folder is deleted.
    connections.dispose();
    standIn.stop();
    app.close();
    FileUtils.deleteQuietly(folder);
  }

  @Test
  public void theRecordModifierThenTheQueryApplyMaterialsToTheObjectsTheySelect() throws Exception {
    // the record's obj=wall takes the query's red; the macro selects the floor for the texture
    BufferedImage image = render(server.getImageAccess(null, CacheEnum.ON,
        build("acme/room", "src=red&$greenfloor$&hei=25&fmt=png", Option.<SessionRequestBean>none()).generateSleng(false)));
    // hei=25 halves the 100x50 vignette, and the width follows the aspect ratio: 100*25/50 = 50.
    assertEquals(50, image.getWidth());
    assertEquals(25, image.getHeight());
    // At half scale the wall is rows 0 to 14 and the floor rows 15 to 24, so y=5 lies in the wall
    // and y=20 in the floor.
    assertEquals(RED, image.getRGB(25, 5));
    assertEquals(GREEN, image.getRGB(25, 20));
  }

  @Test
  public void aSessionRendersOnItsPreviousRenderStateAndSelection() throws Exception {
    Session session = new Session(server, null);
    try {
      render(session.getImageAccess(build("acme/plain", "obj=floor&src=blue&fmt=png", Option.<SessionRequestBean>none()),
                                    CacheEnum.ON));
      // The first render stored its request as the session's previous one, which the later builds
      // hand to IRRequestBuilder.
      SessionRequestBean previous = session.getPreviousRequest().get();
      assertEquals("acme", previous.getMainCatalogId());
      assertEquals("acme/plain", previous.getNetPath());
      // no obj=: the material goes to the object the previous request selected
      BufferedImage second = render(session.getImageAccess(build("acme/plain", "src=red&fmt=png", session.getPreviousRequest()),
                                                           CacheEnum.ON));
      // At full size y=10 lies in the wall and y=40 in the floor. The wall stays white because
      // only the floor was selected.
      assertEquals(WHITE, second.getRGB(50, 10));
      assertEquals(RED, second.getRGB(50, 40));
      // the floor keeps its red from the previous render state
      BufferedImage third = render(session.getImageAccess(build("acme/plain", "obj=wall&src=blue&fmt=png",
                                                                session.getPreviousRequest()), CacheEnum.ON));
      assertEquals(BLUE, third.getRGB(50, 10));
      assertEquals(RED, third.getRGB(50, 40));
    } finally {
      session.dispose();
    }
  }

  private static IRRequest build(String netPath, String query, Option<SessionRequestBean> previous) throws Exception {
    RemoteRequestContext context = new RemoteRequestContext((CatalogServer) app.context().getBean("catalogServer"), null);
    context.init(false, false, netPath, query, ObjectTypeEnum.IR_VNT, null, "localhost");
    return new IRRequestBuilder("").build(previous, context, netPath, query, RuleListProcessor.processRuleSet(
        context.getIrCatalog().getRules(), netPath, query, "127.0.0.1", RequestContextEnum.IR, Option.<String>none(),
        Collections.<IPAddressFilter>emptyList()), "127.0.0.1", Collections.<IPAddressFilter>emptyList());
  }

  /**
   * The image access is disposed in finally, also when decoding throws.
   */
  private static BufferedImage render(ImageAccess image) throws Exception {
    try {
      return ImageIO.read(new ByteArrayInputStream(image.getRaw()));
    } finally {
      image.dispose();
    }
  }

  private static BufferedImage image(int width, int height, int argb) {
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    for (int x = 0; x < width; x++) {
      for (int y = 0; y < height; y++) {
        image.setRGB(x, y, argb);
      }
    }
    return image;
  }
}
