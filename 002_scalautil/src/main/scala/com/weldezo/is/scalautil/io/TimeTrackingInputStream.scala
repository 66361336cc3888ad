/*
 * Wraps an InputStream so that every call passes straight through to it, including close and mark.
 * The nanoseconds spent in each call are added to one running total, which can be read as
 * nanoseconds or as truncated milliseconds. The constructor is private, so instances come from the
 * companion's two equivalent factories.
 */
package com.weldezo.is.scalautil.io

import java.io.InputStream

object TimeTrackingInputStream {
  def apply(in: InputStream): TimeTrackingInputStream = new TimeTrackingInputStream(in)

  def timeTrackingInputStream(in: InputStream): TimeTrackingInputStream = apply(in)
}

class TimeTrackingInputStream private(in: InputStream) extends InputStream {
  /**
   * Sum of System.nanoTime differences over all delegated calls, starting at zero.
   */
  private var overhead_ : Long = 0

  /**
   * Returns amount of time spent reading from this stream, in milliseconds, truncated.
   */
  def overhead: Long = overheadNanos / 1000000

  /**
   * Returns amount of time spent reading from this stream, in nanoseconds
   */
  def overheadNanos: Long = overhead_

  override def read(b: Array[Byte], off: Int, len: Int) =
    timed(in.read(b, off, len))

  override def read(b: Array[Byte]) =
    timed(in.read(b))

  override def read() =
    timed(in.read())

  override def skip(n: Long) =
    timed(in.skip(n))

  override def available() =
    timed(in.available())

  override def markSupported() =
    timed(in.markSupported())

  override def mark(readlimit: Int) =
    timed(in.mark(readlimit))

  override def reset() =
    timed(in.reset())

  override def close() =
    timed(in.close())

  @inline
  private def timed[@specialized T](f: => T): T = {
    val start = System.nanoTime
    val rv = f
    // If f throws, this line is skipped, so time spent in a failing call is not counted.
    overhead_ += System.nanoTime - start
    rv
  }
}
