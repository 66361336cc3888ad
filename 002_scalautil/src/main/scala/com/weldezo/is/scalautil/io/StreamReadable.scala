package com.weldezo.is.scalautil.io

import java.io.InputStream

import com.weldezo.is.scalautil.ExecutionUtil.withCloseable

/**
 * A source of bytes.
 */
trait StreamReadable {
  /** Passes the source's stream to f and closes it afterwards */
  def readStream[T](f: InputStream => T): T
}

object StreamReadable {
  /** The rest of an open stream, read once */
  def apply(in: InputStream): StreamReadable = new StreamReadable {
    def readStream[T](f: InputStream => T): T = withCloseable(in)(f)
  }
}
