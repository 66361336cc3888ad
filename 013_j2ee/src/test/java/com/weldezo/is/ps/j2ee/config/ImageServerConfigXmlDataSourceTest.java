/*
 * Tests a round trip of an XML registry file through ImageServerConfigXmlDataSource: it writes a
 * file that names a DTD, reads it, edits it, stores it and reads it again. The rootPath attribute
 * joins the RootPath elements with ';', and a ';' inside one value is doubled. Setting rootPath
 * splits the value back the same way.
 */
package com.weldezo.is.ps.j2ee.config;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ImageServerConfigXmlDataSourceTest {

  @Test
  public void aRegistryFileIsValidatedEditedAndStored() throws Exception {
    // The nanoTime suffix gives each run its own folder. The DTD is copied next to the XML because
    // the DOCTYPE names it by a relative SYSTEM id.
    final File folder = new File(FileUtils.getTempDirectory(), "registry-" + System.nanoTime());
    FileUtils.copyURLToFile(getClass().getResource("ImageServerRegistry.dtd"), new File(folder, "ImageServerRegistry.dtd"));
    final File file = new File(folder, "ImageServerRegistry.xml");
    FileUtils.writeStringToFile(file, "<!DOCTYPE imageserverregistry SYSTEM \"ImageServerRegistry.dtd\"><imageserverregistry>"
        + "<RootPath>/srv/a</RootPath><RootPath>/srv/b;c</RootPath><TcpPort>27345</TcpPort></imageserverregistry>", "UTF-8");
    try {
      final ImageServerConfigXmlDataSource registry = new ImageServerConfigXmlDataSource(file.getPath());
      // "/srv/a" and "/srv/b;c" are joined by one ';', and the ';' inside the second value becomes
      // ";;".
      assertEquals("/srv/a;/srv/b;;c", registry.getAttributeValue("rootPath"));
      registry.setAttributeValue("rootPath", "/srv/x;;y;/srv/z");
      // The source file has no WorkerThreads element, so the reload expects store() to have added
      // one.
      registry.setAttributeValue("workerThreads", "8");
      registry.store();

      final ImageServerConfigXmlDataSource stored = new ImageServerConfigXmlDataSource(file.getPath());
      assertEquals("/srv/x;;y;/srv/z", stored.getAttributeValue("rootPath"));
      assertEquals("8", stored.getAttributeValue("workerThreads"));
      assertEquals("27345", stored.getAttributeValue("tcpPort"));
      // an element the DTD does not declare: the file is not taken
      FileUtils.writeStringToFile(file, FileUtils.readFileToString(file, "UTF-8").replace("TcpPort", "Port"), "UTF-8");
      stored.load();
      // The reload failed validation, so the port read before it is still returned.
      assertEquals("27345", stored.getAttributeValue("tcpPort"));
    } finally {
      // This runs even when an assertion fails, so no temp folder is left behind.
      FileUtils.deleteQuietly(folder);
    }
  }
}
