/*
 * Starts a test site with one 40x20 PNG and the web application with a one-day monitor interval,
 * then exposes the platform MBean server through an RMI JMX connector on a free loopback port. All
 * tests share the static site, app, agent and jmx set up once in start() and torn down in stop().
 * Each test changes MBean attributes over that connection and checks that the next HTTP request
 * reflects the change. Root path and service URLs are put back in finally blocks so that later
 * tests see the original setup. The status-count test reads the nested maps from getAllStats and
 * polls, because counts arrive after the answers are sent.
 */
package com.weldezo.is.ps.j2ee;

import com.weldezo.is.mbeans.catalina.MonitorStatProvider;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.rmi.registry.LocateRegistry;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.management.Attribute;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * The MBeans of the web application over JMX (an RMI connector, as jconsole connects), with the image server stand-in.
 */
public class ManagementTest {
  /**
   * Milliseconds in a day (24 × 60 × 60 × 1000), used both as the monitor's interval setting and
   * as the span passed to getAllStats, so the two agree.
   */
  private static final long DAY = 86400000;

  private static StandInSite site;
  private static WebApplication app;
  private static JMXConnectorServer agent;
  private static MBeanServerConnection jmx;

  @BeforeClass
  public static void start() throws Exception {
    site = new StandInSite("management", "");
    // Every image request in these tests resizes this one file, and it must be on disk before the
    // application starts.
    ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", site.file("images/black.png"));
    app = site.start("monitor.intervals", String.valueOf(DAY));
    // The application's MBeans are read through the platform MBean server, so the agent exposes
    // that server and not a new one.
    agent = agent(ManagementFactory.getPlatformMBeanServer());
    // One RMI connection is shared by all tests, so each call goes through serialization like a
    // remote client's would.
    jmx = JMXConnectorFactory.connect(agent.getAddress()).getMBeanServerConnection();
  }

  @AfterClass
  public static void stop() throws Exception {
    agent.stop();
    site.close();
  }

  /**
   * A JMX agent of the server on a free loopback port, at service:jmx:rmi:///jndi/rmi://127.0.0.1:port/jmxrmi.
   */
  private static JMXConnectorServer agent(MBeanServer server) throws Exception {
    final int port = WebApplication.freePort();
    // The registry must exist on the port before the connector server starts, because start()
    // binds the connector's stub in it under the jmxrmi name from the URL.
    LocateRegistry.createRegistry(port);
    final JMXConnectorServer agent = JMXConnectorServerFactory.newJMXConnectorServer(
        new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi"), null, server);
    agent.start();
    return agent;
  }

  private static int status(String path) throws Exception {
    return app.open(path).getResponseCode();
  }

  @Test
  public void theImageServerRegistryIsReadAndChanged() throws Exception {
    final ObjectName config = new ObjectName("com.weldezo.is.ps.j2ee.config:type=ImageServerConfig,name=imageServerConfig");
    assertEquals(site.folder.getAbsolutePath(), jmx.getAttribute(config, "rootPath"));
    final File other = new File(site.folder, "other");
    // The copy puts images/black.png at other/moved/black.png, so /image/moved/black.png is found
    // only if the new root is in effect.
    FileUtils.copyDirectory(new File(site.folder, "images"), new File(other, "moved"));
    jmx.setAttribute(config, new Attribute("rootPath", other.getAbsolutePath()));
    jmx.setAttribute(config, new Attribute("traceClient", "2"));
    try {
      assertEquals(other.getAbsoluteFile(), site.imageServer().getRootFolder());
      assertEquals("2", jmx.getAttribute(config, "traceClient"));
      assertEquals(200, status("/image/moved/black.png?wid=20"));
    } finally {
      // Restores the root so that later tests resolve images/... under the site folder again.
      jmx.setAttribute(config, new Attribute("rootPath", site.folder.getAbsolutePath()));
    }
  }

  @Test
  public void theImageServerRegistryDeclaresEachAttributeWithTheTypeItIsReadAs() throws Exception {
    final ObjectName config = new ObjectName("com.weldezo.is.ps.j2ee.config:type=ImageServerConfig,name=imageServerConfig");
    for (MBeanAttributeInfo attribute : jmx.getMBeanInfo(config).getAttributes()) {
      // Each declared type must equal the runtime class name of the value read, so a declared
      // primitive such as int would fail against java.lang.Integer. The attribute name is the
      // failure message.
      assertEquals(attribute.getName(), attribute.getType(), jmx.getAttribute(config, attribute.getName()).getClass().getName());
    }
  }

  @Test
  public void connectionLimitsAndCatalogServerSettingsApplyToTheNextRequest() throws Exception {
    final ObjectName connection = new ObjectName("com.weldezo.is.mbeans.ps:type=ImageServerConnection,name=imageServerConnection");
    // Zero threads and zero queue slots leave no room for the request, which the test expects to
    // be refused with 503. Setting 16 and 64 then lets the same request through.
    jmx.setAttribute(connection, new Attribute("MaxLocalThreads", 0));
    jmx.setAttribute(connection, new Attribute("MaxLocalQueued", 0));
    assertEquals(503, status("/image/images/black.png?wid=11"));
    jmx.setAttribute(connection, new Attribute("MaxLocalThreads", 16));
    jmx.setAttribute(connection, new Attribute("MaxLocalQueued", 64));
    assertEquals(200, status("/image/images/black.png?wid=11"));

    final ObjectName catalogs = new ObjectName("com.weldezo.is.mbeans.catalog.client:type=CatalogServer,name=catalogServer");
    final Object urls = jmx.getAttribute(catalogs, "ServiceUrls");
    // Without failover to local catalogs, and with the lookup service pointed at port 1 where
    // nothing should listen, the catalog lookup fails and the test expects 403.
    jmx.setAttribute(catalogs, new Attribute("FailOverToLocal", false));
    jmx.setAttribute(catalogs, new Attribute("ServiceUrls", "http://127.0.0.1:1/services/lookup"));
    try {
      assertEquals(403, status("/image/images/black.png?wid=12"));
    } finally {
      // ServiceUrls gets back the value read before the change, after which the same request is
      // expected to succeed with 200.
      jmx.setAttribute(catalogs, new Attribute("ServiceUrls", urls));
    }
    assertEquals(200, status("/image/images/black.png?wid=12"));
  }

  @SuppressWarnings("unchecked")
  private static int[] statusClasses(ObjectName provider) throws Exception {
    // The JMX signature must name the primitive long that getAllStats takes, so the string is long
    // and not java.lang.Long.
    final Map<String, Map<String, Map<String, Map<String, Object>>>> stats =
        (Map<String, Map<String, Map<String, Map<String, Object>>>>) jmx.invoke(provider, "getAllStats",
            new Object[] {DAY}, new String[] {"long"});
    // Before any request to / is recorded, stats may be null or lack that key, and seven zero
    // counters are used then. Otherwise the path's counters are reached through two map levels
    // keyed by null.
    return stats == null || !stats.containsKey("/") ? new int[7] : (int[]) stats.get("/").get(null).get(null).get("NUM_STATUS_CODES");
  }

  /**
   * Adds more element-wise. more needs at least as many entries as classes, or the loop throws
   * ArrayIndexOutOfBoundsException. For example, {0,0,5,0,1,0,0} plus 0,0,2,0,1,0,0 gives
   * {0,0,7,0,2,0,0}.
   */
  private static int[] plus(int[] classes, int... more) {
    final int[] sum = classes.clone();
    for (int i = 0; i < sum.length; i++) {
      sum[i] += more[i];
    }
    return sum;
  }

  /**
   * The status classes that the provider counts once they are the expected ones (the monitor records a request after
   * its answer is sent), or after 5 s.
   */
  private static int[] awaitStatusClasses(ObjectName provider, int[] expected) throws Exception {
    int[] classes = statusClasses(provider);
    // At most 500 polls 10 ms apart, about 5 s. The last read is returned even if it never
    // matched, so the caller's assertArrayEquals shows the difference.
    for (int i = 0; i < 500 && !Arrays.equals(expected, classes); i++) {
      Thread.sleep(10);
      classes = statusClasses(provider);
    }
    return classes;
  }

  @Test
  public void theMonitorCountsRequestsByStatusClassAndTheMultiProviderMergesServers() throws Exception {
    final ObjectName monitor = new ObjectName("com.weldezo.is.mbeans.catalina:type=MonitorStatProvider,name=monitorStatProvider");
    // Lets requests from earlier tests finish being recorded before the baseline is taken.
    Thread.sleep(200);
    final int[] before = statusClasses(monitor);
    status("/image/images/black.png?wid=30");
    status("/image/images/black.png?wid=30");
    status("/image/images/gone.png?wid=30");
    // Counts are indexed by status / 100. The two 200 answers add 2 at index 2, and the missing
    // gone.png adds 1 at index 4 as a 4xx answer.
    final int[] after = plus(before, 0, 0, 2, 0, 1, 0, 0);
    assertArrayEquals(after, awaitStatusClasses(monitor, after));

    // A provider in its own MBean server, fed one 503 request to /, serves as a second server
    // whose counts the multi-provider must add.
    final MonitorStatProvider otherProvider = new MonitorStatProvider(String.valueOf(DAY), "ReqType");
    otherProvider.addRequest("/", Collections.singletonMap("ReqType", "IMG"), 10, 100, 0, 0, "/image/x", 503, true);
    final MBeanServer otherServer = MBeanServerFactory.newMBeanServer();
    otherServer.registerMBean(otherProvider, new ObjectName("other:type=MonitorStatProvider"));
    final JMXConnectorServer otherAgent = agent(otherServer);
    final ObjectName multi = new ObjectName("com.weldezo.is.mbeans.catalina:type=MultiMonitorStatProvider,name=multiMonitorStatProvider");
    final String servers = agent.getAddress().getURLPath().replaceAll(".*rmi://|/jmxrmi", "") + ","
        + otherAgent.getAddress().getURLPath().replaceAll(".*rmi://|/jmxrmi", "");
    try {
      jmx.setAttribute(multi, new Attribute("Servers", servers + ",127.0.0.1:1"));
      // The other provider's single 503 adds 1 at index 5 to this server's counts.
      final int[] merged = plus(after, 0, 0, 0, 0, 0, 1, 0);
      assertArrayEquals(merged, awaitStatusClasses(multi, merged));
      assertEquals(servers, jmx.getAttribute(multi, "ValidServers"));
      assertEquals("127.0.0.1:1", jmx.getAttribute(multi, "InaccessibleServers"));
    } finally {
      // The second agent is stopped even when an assertion fails.
      otherAgent.stop();
    }
  }
}
