package com.weldezo.is.scalautil.io

import java.io.OutputStream

import com.weldezo.is.scalautil.ExecutionUtil.withCloseable
import org.apache.commons.io.IOUtils

/**
 * A sink of bytes.
 */
trait StreamWritable {
  /** Passes the sink's stream to f and closes it afterwards */
  def writeStream(f: OutputStream => Unit): Unit

  /** Copies all of source into this sink */
  def :=(source: StreamReadable): Unit = writeStream { out =>
    source.readStream(in => IOUtils.copyLarge(in, out))
  }
}

object StreamWritable {
  def apply(out: OutputStream): StreamWritable = new StreamWritable {
    def writeStream(f: OutputStream => Unit): Unit = withCloseable(out)(f)
  }
}
