package com.weldezo.is.mbeans.catalog

import java.io.File

import com.weldezo.is.catalog.service.publish.atomic.{FileRenditionPublisher, Rendition, RenditionPublisher}

/**
 * The receiver of published renditions: writes them, and their .info files, under rootPath as it is set
 * at the time of each call.
 */
class PublishReceiver extends PublishReceiverMBean with RenditionPublisher {
  override def publish(rendition: Rendition, path: String): Unit = publisher.publish(rendition, path)

  override def unPublish(path: String): Unit = publisher.unPublish(path)

  private def publisher = FileRenditionPublisher(new File(rootPath))
}
