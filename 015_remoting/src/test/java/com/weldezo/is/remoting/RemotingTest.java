/*
 * Tests the Drawing service end to end. A WebApplication started with services-override.xml serves
 * the WSDL and answers calls made through a dynamic Proxy, whose handler is a
 * ServiceInvocationHandler over an HTTP connection. One test checks the served WSDL and the round
 * trip of nulls, arrays and the enum. One restarts the server with the two enum facets swapped and
 * reuses a client built earlier. One checks that InvocationHandlerBalancer goes past a server that
 * is down, and reaches it again after unBlackList.
 */
package com.weldezo.is.remoting;

import com.weldezo.is.ps.j2ee.WebApplication;
import com.weldezo.is.util.IOUtil;
import com.weldezo.is.util.callbacks.Prox1;
import com.weldezo.is.util.serializers.StringSerializer;

import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;

import javax.xml.namespace.QName;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/**
 * The test service exported by the web application (web.xml's services servlet), called through a Proxy.
 */
public class RemotingTest {

  private static final QName DRAWING = new QName("urn:weldezo:test:drawing", "Drawing");
  private static final String OVERRIDE = RemotingTest.class.getResource("services-override.xml").toString();
  private static final String PATH = "/services/drawing";

  @Test
  public void exportsTheWsdlAndAnswersCalls() throws Exception {
    try (WebApplication app = new WebApplication(0, OVERRIDE)) {
      final DataInputStream wsdl = new DataInputStream(app.open(PATH + "/wsdl").getInputStream());
      // The response body is read as one StringSerializer value and must equal the text of
      // drawing.wsdl.
      assertEquals(wsdlText(), StringSerializer.stringSerializer().load(wsdl));

      final Drawing.Shape scaled = drawing(handler(app.url(PATH))).scale(shape(), 2);
      assertEquals(Drawing.Kind.POLYGON, scaled.kind);
      // shape() has no label, so the expected reply names the kind and the factor, and the float
      // factor 2 prints as 2.0.
      assertEquals("POLYGON scaled by 2.0", scaled.label);
      // The point (1, 2) scaled by 2 gives x = 2 and y = 4; the weights must come back unchanged.
      assertEquals(2, scaled.points[0].x, 0);
      assertEquals(4, scaled.points[0].y, 0);
      assertArrayEquals(new float[]{0.5f, 1}, scaled.weights, 0);

      final Drawing.Shape labelled = shape();
      labelled.label = "roof";
      // Covers the null side of the optional fields: a label that is sent must come back null, and
      // a null kind must arrive as null rather than as a constant.
      labelled.kind = null;
      final Drawing.Shape unlabelled = drawing(handler(app.url(PATH))).scale(labelled, 1);
      assertNull(unlabelled.label);
      assertNull(unlabelled.kind);
    }
  }

  @Test
  public void fetchesTheWsdlAgainWhenItsVersionChanges() throws Exception {
    final File wsdl = File.createTempFile("drawing", ".wsdl");
    FileUtils.writeStringToFile(wsdl, wsdlText(), "UTF-8");
    // The temporary copy of the WSDL is named through this property. The finally block clears the
    // property and deletes the file even when an assertion fails.
    System.setProperty("drawing.wsdl", wsdl.toURI().toString());
    try {
      final Drawing drawing;
      final int port;
      try (WebApplication app = new WebApplication(0, OVERRIDE)) {
        drawing = drawing(handler(app.url(PATH)));
        assertEquals(2, drawing.scale(shape(), 2).points[0].x, 0);
        // The port is kept so the second server comes back at the address the existing drawing
        // proxy already uses.
        port = app.port();
      }
      // The server comes back with the kinds in the other order: old mappings would send POLYGON as LINE.
      final String line = "<xs:enumeration value=\"LINE\"/>";
      final String polygon = "<xs:enumeration value=\"POLYGON\"/>";
      // "@" holds LINE's place while POLYGON becomes LINE, then becomes POLYGON, so the two facets
      // swap without one replacement undoing the other.
      FileUtils.writeStringToFile(wsdl, wsdlText().replace(line, "@").replace(polygon, line).replace("@", polygon), "UTF-8");
      try (WebApplication app = new WebApplication(port, OVERRIDE)) {
        assertEquals("POLYGON scaled by 2.0", drawing.scale(shape(), 2).label);
      }
    } finally {
      System.clearProperty("drawing.wsdl");
      wsdl.delete();
    }
  }

  @Test
  public void balancesOverTheServersThatAnswer() throws Throwable {
    // Nothing listens on this port until the back server starts on it, so the second handler
    // starts out failing.
    final int downPort = WebApplication.freePort();
    try (WebApplication up = new WebApplication(0, OVERRIDE)) {
      final InvocationHandlerBalancer balancer = InvocationHandlerBalancer.invocationHandlerBalancer(1, 1000, 60000,
          handler(up.url(PATH)), handler("http://127.0.0.1:" + downPort + PATH));
      final Drawing drawing = drawing(balancer);
      // The second call is dealt to the server that is down, which is blacklisted, and goes on to the other.
      assertEquals(2, drawing.scale(shape(), 2).points[0].x, 0);
      // With the factor 2, x = 1 * 2 = 2 must come back whichever handler the call is dealt to
      // first.
      assertEquals(2, drawing.scale(shape(), 2).points[0].x, 0);

      try (WebApplication back = new WebApplication(downPort, OVERRIDE)) {
        // With up closed and the handler for downPort still blacklisted, assertFails expects
        // RemoteConnectionError.
        up.close();
        assertFails(drawing);
        final Method scale = Drawing.class.getMethod("scale", Drawing.Shape.class, float.class);
        // The callback makes a scale call with factor 1 through the handler it is given. After
        // that, calls are expected to reach back.
        balancer.unBlackList(new Prox1<InvocationHandler, Throwable>() {
          protected void run(InvocationHandler handler) throws Throwable {
            handler.invoke(null, scale, new Object[]{shape(), 1f});
          }
        });
        // Scaling by 3 gives x = 1 * 3 = 3, and this reply comes from back.
        assertEquals(3, drawing.scale(shape(), 3).points[0].x, 0);
      }
      // Back was closed when its try block ended, so no server answers here.
      assertFails(drawing);
    }
  }

  private static void assertFails(Drawing drawing) {
    try {
      drawing.scale(shape(), 2);
      fail();
    } catch (RemoteConnectionError expected) {
      // no server left
    }
  }

  private static Drawing.Shape shape() {
    final Drawing.Shape shape = new Drawing.Shape();
    shape.kind = Drawing.Kind.POLYGON;
    shape.points = new Drawing.Point[]{new Drawing.Point()};
    shape.points[0].x = 1;
    shape.points[0].y = 2;
    shape.weights = new float[]{0.5f, 1};
    return shape;
  }

  private static InvocationHandler handler(String url) throws Exception {
    return ServiceInvocationHandler.serviceInvocationHandler(DRAWING, Drawing.class,
        HttpServiceConnection.httpServiceConnectionFactory(new URL(url), 1000, 10000));
  }

  private static Drawing drawing(InvocationHandler handler) {
    return (Drawing) Proxy.newProxyInstance(Drawing.class.getClassLoader(), new Class<?>[]{Drawing.class}, handler);
  }

  private static String wsdlText() throws Exception {
    return IOUtil.readString(Drawing.class.getResourceAsStream("drawing.wsdl"));
  }
}
