/*
 * Starts the web application's Spring context, points the PublishReceiver MBean at a temporary
 * directory over JMX, then checks that publishing writes the data and .info files, refuses to
 * overwrite or to leave the root, and that unpublishing removes both files.
 */
package com.weldezo.is.mbeans.catalog

import java.io.{ByteArrayInputStream, File}
import java.lang.management.ManagementFactory
import java.nio.file.Files
import javax.management.{Attribute, ObjectName}

import com.weldezo.is.catalog.service.publish.atomic.Rendition
import org.apache.commons.io.FileUtils
import org.junit.Assert._
import org.junit.Test
import org.springframework.beans.factory.config.CustomScopeConfigurer
import org.springframework.context.support.FileSystemXmlApplicationContext
import org.springframework.web.context.request.RequestScope

/**
 * Renditions published through the publish receiver of the web application's Spring context, its root
 * path set over JMX.
 */
class PublishReceiverTest {

  @Test def publishesARenditionWithItsInfoAndUnpublishesBoth(): Unit = {
    val root = Files.createTempDirectory("renditions").toFile
    // outside the web container the request scope (the request context's) is registered here
    val scopes = new CustomScopeConfigurer
    scopes.setScopes(java.util.Collections.singletonMap[String, AnyRef]("request", new RequestScope))
    // The path is relative to the working directory, so the test must run from the project root;
    // false delays refresh until the scope processor is added.
    val context = new FileSystemXmlApplicationContext(Array("file:013_j2ee/src/main/webapp/WEB-INF/applicationContext.xml"), false)
    context.addBeanFactoryPostProcessor(scopes)
    context.refresh()
    try {
      val server = ManagementFactory.getPlatformMBeanServer
      // The first MBean whose type key is PublishReceiver, in any domain.
      val name = server.queryNames(new ObjectName("*:type=PublishReceiver,*"), null).iterator.next
      // The receiver builds its publisher on each call, so a root path set after startup takes
      // effect.
      server.setAttribute(name, new Attribute("RootPath", root.getPath))
      val receiver = context.getBean(classOf[PublishReceiver])
      // Fresh streams on each call, since a StreamReadable over an InputStream closes it after one
      // read.
      def rendition(data: String) = Rendition(new ByteArrayInputStream(data.getBytes), new ByteArrayInputStream("size=5".getBytes))

      receiver.publish(rendition("image"), "red.jpg")
      assertEquals("image", FileUtils.readFileToString(new File(root, "red.jpg"), "UTF-8"))
      assertEquals("size=5", FileUtils.readFileToString(new File(root, "red.jpg.info"), "UTF-8"))
      // a published rendition is not overwritten
      receiver.publish(rendition("other"), "red.jpg")
      assertEquals("image", FileUtils.readFileToString(new File(root, "red.jpg"), "UTF-8"))
      try {
        // A path leading out of the root must be refused.
        receiver.publish(rendition("image"), "../red.jpg")
        fail()
      } catch {
        case _: IllegalArgumentException =>
      }

      receiver.unPublish("red.jpg")
      // Unpublishing removes the .info file too, leaving the root empty.
      assertArrayEquals(Array[AnyRef](), root.list().asInstanceOf[Array[AnyRef]])
    } finally {
      // Runs even when an assertion fails, so the context is closed and the temporary directory
      // removed.
      context.close()
      FileUtils.deleteDirectory(root)
    }
  }
}
