package com.weldezo.is.scalautil.io

import java.io.OutputStream

object TimeTrackingOutputStream {
  def apply(out: OutputStream): TimeTrackingOutputStream = new TimeTrackingOutputStream(out)

  def timeTrackingOutputStream(out: OutputStream): TimeTrackingOutputStream = apply(out)
}

/**
 * Counts time in every call, including flush and close; 1,999,999 ns reads as overhead 1.
 */
class TimeTrackingOutputStream private(out: OutputStream) extends OutputStream {
  private var overhead_ : Long = 0

  /**
   * Returns amount of time spent writing to this stream, in milliseconds, truncated.
   */
  def overhead: Long = overheadNanos / 1000000

  /**
   * Returns amount of time spent writing to this stream, in nanoseconds
   */
  def overheadNanos: Long = overhead_

  override def write(b: Array[Byte], off: Int, len: Int) =
    timed(out.write(b, off, len))

  override def write(b: Array[Byte]) =
    timed(out.write(b))

  override def write(b: Int) =
    timed(out.write(b))

  override def flush() =
    timed(out.flush())

  override def close() =
    timed(out.close())

  /**
   * Time is added only when f returns normally; a write, flush or close that throws adds nothing.
   */
  @inline
  private def timed(f: => Unit) {
    val start = System.nanoTime
    f
    overhead_ += System.nanoTime - start
  }
}
