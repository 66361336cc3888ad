/*
 * The test drives an IppImageServer over one pooled connection. A Sleng program that opens a
 * missing image must fail with IppBadImageAnchorException, carrying the path and the server's
 * message. The connection must then stay open and serve a following program that succeeds.
 */
package com.weldezo.is.sleng.ipp;

import com.weldezo.is.sleng.CacheEnum;
import com.weldezo.is.sleng.Color;
import com.weldezo.is.sleng.ColorSpec;
import com.weldezo.is.sleng.ImageAccess;
import com.weldezo.is.sleng.ResponseFormatEnum;
import com.weldezo.is.sleng.SlengCodeGenerator;
import com.weldezo.is.sleng.ViewProps;
import com.weldezo.is.stubs.ImageServerStandIn;

import java.io.File;
import java.net.InetAddress;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class IppSimpleConnectionTest {

  /**
   * The program builds Sleng code for a PNG response over a 20 by 10 solid. A null image skips
   * openImage, so the code opens no file and can succeed.
   */
  private static byte[] program(String image) {
    final SlengCodeGenerator sleng = new SlengCodeGenerator(false, true);
    sleng.setViewProps(ViewProps.viewPropsBuilder().format(ResponseFormatEnum.PNG).getProduct());
    sleng.openSolid(20, 10, new ColorSpec(Color.color(255, 0, 0)));
    if (image != null) {
      sleng.openImage(image);
    }
    return sleng.getCode();
  }

  @Test
  public void aMissingImageIsThrownWithTheServersMessageAndTheConnectionGoesOn() throws Exception {
    final ImageServerStandIn standIn = new ImageServerStandIn(0, new File("target"));
    final IppConnectionFactory factory =
        new IppConnectionFactory(InetAddress.getLoopbackAddress().getHostAddress(), standIn.getPort(), 5000);
    try {
      final IppSimpleConnection connection = factory.getConnection();
      final IppImageServer server = new IppImageServer(connection);
      try {
        server.getImageAccess(null, CacheEnum.ON, program("missing.png"));
        fail();
      } catch (IppBadImageAnchorException e) {
        // The exception carries the path as it was written in the program, not a resolved one.
        assertEquals("missing.png", e.getOriginalPath());
        assertTrue(e.getMessage().startsWith("Unable to open image missing.png"));
      }
      // A bad image anchor must not close the connection, so the same connection is used for the
      // second request.
      assertFalse(connection.isClosed());
      final ImageAccess image = server.getImageAccess(null, CacheEnum.ON, program(null));
      // The width 20 comes from the openSolid call in program.
      assertEquals(20, image.getSize().width);
      image.dispose();
    } finally {
      factory.dispose();
      standIn.stop();
    }
  }
}
