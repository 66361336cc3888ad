/*
 * Restricts reads from a wrapped stream to a byte range: the constructor skips to the start, and
 * reads and skips draw down remaining through guarded, yielding -1 once it reaches zero.
 */
package com.weldezo.is.scalautil.io

import java.io.InputStream

import scala.math.{max, min}

private[io] class SliceInputStream(in: InputStream, from: Long, until: Long) extends InputStream {
  /**
   * When the skip lands exactly on from, remaining is the range length, e.g. from 10, until 15
   * gives 5, while until below from gives 0.
   */
  var remaining: Long = {
    val skipped: Long = in.skipReliably(from)
    if (from == skipped) max(from, until) - from
    else if (0L == skipped) max(0L, until)
    else 0
  }

  /**
   * The result is a byte value rather than a count, so exactly one byte is deducted.
   */
  override def read(): Int = guarded(in.read(), _ => 1L).toInt

  override def read(buffer: Array[Byte]): Int = read(buffer, 0, buffer.length)

  override def read(buffer: Array[Byte], from: Int, count: Int): Int =
    guarded(in.read(buffer, from, min(count, remaining).toInt)).toInt

  override def skip(count: Long): Long = guarded(in.skip(min(remaining, count)))

  override def available(): Int = in.available()

  override def close() {
    in.close()
  }

  var markedCount: Long = -1

  override def mark(readLimit: Int) {
    in.mark(readLimit)
    // Saves remaining so reset can rewind the slice counter together with the stream.
    markedCount = remaining
  }

  override def reset() {
    in.reset()
    assert(markedCount != -1, "markedCount has not been set: " + markedCount + ", " + remaining)
    remaining = markedCount
  }

  override def toString(): String = getClass.getSimpleName + "(" + from + ", " + until + ")"

  override def markSupported(): Boolean = in.markSupported()

  // Runs readBlock only while the slice has bytes left, then deducts bytesRead(result) from remaining.
  private def guarded(readBlock: => Long, bytesRead: Long => Long = {x => x}): Long =
    if (remaining > 0) {
      val result = readBlock
      if (result >= 0) remaining -= bytesRead(result)
      result
    } else -1
}
