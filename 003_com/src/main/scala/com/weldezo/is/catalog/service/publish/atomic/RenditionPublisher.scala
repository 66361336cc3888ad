/*
 * Contract for publishing a rendition at a path and removing it.
 */
package com.weldezo.is.catalog.service.publish.atomic

trait RenditionPublisher {

  def publish(rendition: Rendition, path: String): Unit

  def unPublish(path: String): Unit

}
