package com.weldezo.is.scalautil.io

import java.io.{File, FileOutputStream, OutputStream}

import com.weldezo.is.scalautil.ExecutionUtil.withCloseable

/**
 * A file as a sink, with / for a path below it.
 */
class RichFile(val file: File) extends StreamWritable {
  def /(path: String): File = new File(file, path)

  def writeStream(f: OutputStream => Unit): Unit = withCloseable(new FileOutputStream(file))(f)
}

object RichFile {
  implicit def richFile(file: File): RichFile = new RichFile(file)
}
