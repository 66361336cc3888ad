package com.weldezo.is.ps.j2ee;

import com.weldezo.is.stubs.CacheServerStandIn;
import com.weldezo.is.stubs.ImageServerStandIn;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.Filter;

import org.apache.commons.io.FileUtils;

/**
 * A test's folder in the temp folder (its images and other files, catalogs/ with the checkout's default catalog),
 * the image server and cache server stand-ins on it, and the web application with its catalogs, compiled catalogs
 * and disk cache there; close() stops them and deletes the folder.
 */
public class StandInSite implements AutoCloseable {
  public final File folder;
  private final List<String> descriptors = new ArrayList<String>();
  private ImageServerStandIn imageServer;
  private CacheServerStandIn cacheServer;
  private WebApplication app;

  /**
   * @param defaultCatalog lines added to the checkout's default catalog
   */
  public StandInSite(String name, String defaultCatalog) throws IOException {
    folder = new File(FileUtils.getTempDirectory(), name + "-" + System.nanoTime());
    write("catalogs/default.ini", FileUtils.readFileToString(new File("catalogs/default.ini"), "ISO-8859-1") + defaultCatalog);
  }

  /**
   * The file of the path in the folder, its parent folder made.
   */
  public File file(String path) {
    final File file = new File(folder, path);
    file.getParentFile().mkdirs();
    return file;
  }

  public String path(String path) {
    return new File(folder, path).getPath();
  }

  public void write(String path, String text) throws IOException {
    FileUtils.writeStringToFile(new File(folder, path), text, "ISO-8859-1");
  }

  /**
   * Adds the filter on the URL pattern to the web application's (a fragment applied over web.xml).
   */
  public void filter(Class<? extends Filter> filter, String urlPattern) throws IOException {
    final String name = "filter" + descriptors.size() + ".xml";
    write(name, "<web-app><filter><filter-name>" + name + "</filter-name><filter-class>" + filter.getName()
        + "</filter-class></filter><filter-mapping><filter-name>" + name + "</filter-name><url-pattern>" + urlPattern
        + "</url-pattern></filter-mapping></web-app>");
    descriptors.add(path(name));
  }

  /**
   * Starts the stand-ins and the web application with the settings (names and values) beside the site's.
   */
  public WebApplication start(String... settings) throws Exception {
    imageServer = new ImageServerStandIn(0, folder);
    cacheServer = new CacheServerStandIn(0, 0, 1);
    final List<String> all = new ArrayList<String>(Arrays.asList("imageServer.port", String.valueOf(imageServer.getPort()),
        "cacheServer.urls", "http://127.0.0.1:" + cacheServer.getPort(), "catalog.sourceDir", path("catalogs"),
        "catalog.compiledDir", path("compiled"), "diskCache.dir", path("cache")));
    all.addAll(Arrays.asList(settings));
    app = new WebApplication(all.toArray(new String[all.size()]), 0, descriptors.toArray(new String[descriptors.size()]));
    return app;
  }

  public ImageServerStandIn imageServer() {
    return imageServer;
  }

  public void close() throws Exception {
    app.close();
    cacheServer.stop();
    imageServer.stop();
    FileUtils.deleteQuietly(folder);
  }
}
