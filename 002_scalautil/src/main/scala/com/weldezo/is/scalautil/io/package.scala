package com.weldezo.is.scalautil

import java.io.{InputStream, OutputStream}

package object io {

  implicit class RichInputStream(val in: InputStream) extends AnyVal {
    /**
     * Skips n bytes, or up to the end of the stream, and returns the number skipped. skip may skip
     * fewer bytes before the end, so it is repeated, and a read tells the end apart.
     */
    def skipReliably(n: Long): Long = {
      var skipped = 0L
      var atEnd = false
      while (skipped < n && !atEnd) {
        val count = in.skip(n - skipped)
        if (count > 0) skipped += count
        else if (in.read() == -1) atEnd = true
        else skipped += 1
      }
      skipped
    }

    /** The bytes of this stream from position from until position until */
    def slice(from: Long, until: Long): InputStream = new SliceInputStream(in, from, until)
  }

  implicit def streamReadableStream(in: InputStream): StreamReadable = StreamReadable(in)

  implicit def streamWritableStream(out: OutputStream): StreamWritable = StreamWritable(out)
}
