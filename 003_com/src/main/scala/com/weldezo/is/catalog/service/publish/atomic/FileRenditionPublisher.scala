/*
 * Publishes renditions as files under a root directory. publish writes the rendition data to the
 * path and its publish info to a sibling ".info" file, and unPublish deletes both. Every path goes
 * through resolve, which rejects any path whose canonical form falls outside the root. New data is
 * written to a ".part" file and then moved into place. If the target file already exists, it is
 * kept and the incoming stream is written to DevNull.
 */
package com.weldezo.is.catalog.service.publish.atomic

import java.io.File

import com.weldezo.is.scalautil.io.{DevNull, StreamReadable}
import com.weldezo.is.scalautil.io.RichFile._
import com.weldezo.is.util.FileUtil

object FileRenditionPublisher {
  val Logger: java.util.logging.Logger = java.util.logging.Logger.getLogger(classOf[FileRenditionPublisher].getName)

  def apply(rootPath: File): RenditionPublisher = {
    // The root is created first so that a missing directory does not fail the checks. Each require
    // throws IllegalArgumentException if the root is still not a writable directory.
    rootPath.mkdirs()

    require(rootPath.isDirectory)
    require(rootPath.canWrite)

    new FileRenditionPublisher(rootPath)
  }
}

class FileRenditionPublisher private(rootPath: File) extends RenditionPublisher {
  import FileRenditionPublisher.Logger

  override def publish(rendition: Rendition, path: String): Unit = {
    save(resolve(path), rendition.data)

    val info = resolve(path + ".info")
    info := rendition.publishInfo
  }

  override def unPublish(path: String): Unit = {
    delete(resolve(path))
    delete(resolve(path + ".info"))
  }

  private def resolve(path: String): File = {
    val file = rootPath / path
    val root = rootPath.getCanonicalFile.toPath
    // Canonical paths collapse "..", so a path like "../x" fails this check.
    require(file.getCanonicalFile.toPath.startsWith(root), "Path '" + path + "' is outside of '" + rootPath + "'")
    file
  }

  private def save(file: File, data: StreamReadable) {
    if (file.exists()) {
      Logger.info("Skipping save '" + file + "'")
      DevNull := data
    } else {
      Logger.info("Saving '" + file + "'")
      // todo check dir.isDirectory
      // write to a temporary file first, then move it into place
      val partialFile = new File(file.getAbsolutePath + ".part")
      partialFile := data
      FileUtil.move(partialFile, file)
    }
  }

  private def delete(file: File) {
    if (file.exists()) {
      Logger.info("Deleting '" + file + "'")
      FileUtil.delete(file)
    } else {
      Logger.info("Skipping deletion: '" + file + "' (file does not exist)\u02da")
    }
  }
}
