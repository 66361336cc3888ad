package com.weldezo.is.ps.j2ee;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

import static org.junit.Assert.assertEquals;

/**
 * The web application as web.xml joins it, in Jetty on a free loopback port, classes from the test class path.
 */
public class WebApplication implements AutoCloseable {

  private final Server server = new Server();
  private final WebAppContext context;
  private final String[] settings;

  public WebApplication() throws Exception {
    this(0);
  }

  public WebApplication(int port, String... overrideDescriptors) throws Exception {
    this(new String[0], port, overrideDescriptors);
  }

  /**
   * @param settings names and values of the system properties the application runs with, cleared by close()
   * @param port 0 for a free one
   * @param overrideDescriptors web.xml fragments applied over web.xml, e.g. another context for a servlet
   */
  public WebApplication(String[] settings, int port, String... overrideDescriptors) throws Exception {
    this.settings = settings;
    for (int i = 0; i < settings.length; i += 2) {
      System.setProperty(settings[i], settings[i + 1]);
    }
    final ServerConnector connector = new ServerConnector(server);
    connector.setHost("127.0.0.1");
    if (port == 0) {
      port = freePort();
    }
    connector.setPort(port);
    server.addConnector(connector);
    context = new WebAppContext("013_j2ee/src/main/webapp", "/");
    for (String descriptor : overrideDescriptors) {
      context.addOverrideDescriptor(descriptor);
    }
    context.setParentLoaderPriority(true);
    context.setThrowUnavailableOnStartupException(true);
    server.setHandler(context);
    // the settings that name this application's port (the lookup service it looks its catalogs up in, the cache
    // cluster's UDP port, the image path of the FXG server) take this one, as jetty:run's
    final String httpPort = System.setProperty("jetty.http.port", String.valueOf(port));
    try {
      server.start();
    } finally {
      if (httpPort == null) {
        System.clearProperty("jetty.http.port");
      } else {
        System.setProperty("jetty.http.port", httpPort);
      }
    }
  }

  /**
   * A free port below the ephemeral range (32768 and up on Linux), so that no outgoing connection takes it, or the
   * ports after it that a pool of servers uses, before the server a test starts there binds it.
   */
  public static int freePort() throws IOException {
    final Random random = new Random();
    for (;;) {
      try (ServerSocket socket = new ServerSocket(20000 + random.nextInt(12000))) {
        return socket.getLocalPort();
      } catch (BindException e) {
        // taken: another one
      }
    }
  }

  public int port() {
    return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  /**
   * The root Spring context of the web application.
   */
  public WebApplicationContext context() {
    return WebApplicationContextUtils.getRequiredWebApplicationContext(context.getServletContext());
  }

  public String url(String path) {
    return "http://127.0.0.1:" + port() + path;
  }

  public HttpURLConnection open(String path) throws IOException {
    return (HttpURLConnection) new URL(url(path)).openConnection();
  }

  public static byte[] body(HttpURLConnection connection) throws IOException {
    final InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final byte[] buffer = new byte[8192];
    for (int n; in != null && (n = in.read(buffer)) > 0; ) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }

  public String get(String path) throws IOException {
    return new String(body(open(path)), "UTF-8");
  }

  /**
   * The body of the answer to a GET of the path, which is 200.
   */
  public byte[] ok(String path) throws IOException {
    final HttpURLConnection connection = open(path);
    assertEquals(200, connection.getResponseCode());
    return body(connection);
  }

  public BufferedImage image(String path) throws IOException {
    return ImageIO.read(new ByteArrayInputStream(ok(path)));
  }

  /**
   * The image's width and height and its colours at the points x, y: "100" for red, "001" for blue and so on.
   */
  public static List<Object> sizeAndColors(BufferedImage image, int... points) {
    final List<Object> result = new ArrayList<Object>(Arrays.<Object>asList(image.getWidth(), image.getHeight()));
    for (int i = 0; i < points.length; i += 2) {
      final Color color = new Color(image.getRGB(points[i], points[i + 1]));
      result.add((color.getRed() > 128 ? "1" : "0") + (color.getGreen() > 128 ? "1" : "0") + (color.getBlue() > 128 ? "1" : "0"));
    }
    return result;
  }

  public void close() throws Exception {
    server.stop();
    for (int i = 0; i < settings.length; i += 2) {
      System.clearProperty(settings[i]);
    }
  }
}
