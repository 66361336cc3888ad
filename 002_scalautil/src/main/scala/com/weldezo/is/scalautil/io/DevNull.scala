package com.weldezo.is.scalautil.io

import java.io.OutputStream

import org.apache.commons.io.output.NullOutputStream

/**
 * A sink that drops what is written to it.
 */
object DevNull extends StreamWritable {
  def writeStream(f: OutputStream => Unit): Unit = f(NullOutputStream.NULL_OUTPUT_STREAM)
}
