/*
 * Tests the stream helpers: embedding a stream in a DataOutput as length-prefixed blocks, slicing
 * a stream whose skip advances only a little, and timing of the time-tracking wrappers.
 */
package com.weldezo.is.scalautil.io

import java.io._

import com.weldezo.is.scalautil.serializers.StreamSerializationSupport._
import org.apache.commons.io.IOUtils
import org.junit.Assert._
import org.junit.Test

class StreamsTest {
  /**
   * Byte values repeat through 0 to 255; 2500 bytes make two full 1024-byte blocks and one of 452.
   */
  private val bytes = Array.tabulate[Byte](2500)(_.toByte)

  @Test def embedsStreamInDataOutput(): Unit = {
    val buffer = new ByteArrayOutputStream
    val out = new DataOutputStream(buffer)
    out.storeStream(_.write(bytes))
    // writeUTF adds a two-byte length and five bytes, the 7 in the size check, and shows the
    // reader stops exactly at the end marker.
    out.writeUTF("after")
    // blocks of 1024, 1024 and 452 bytes, each after its length, then the end marker
    assertEquals(3 * 4 + 2500 + 4 + 7, buffer.size)

    val in = new DataInputStream(new ByteArrayInputStream(buffer.toByteArray))
    assertArrayEquals(bytes, in.loadStream(IOUtils.toByteArray))
    assertEquals("after", in.readUTF())
  }

  @Test def slicesStream(): Unit = {
    // skip gives at most 3 bytes at a time
    val in = new FilterInputStream(new ByteArrayInputStream(bytes)) {
      override def skip(n: Long): Long = super.skip(n min 3)
    }
    // Bytes 10 to 24, 15 in all; reaching byte 10 takes several skip calls of at most 3.
    val slice = in.slice(10, 25)
    assertEquals(2, slice.read(new Array[Byte](2)))
    // The first read took bytes 10 and 11, leaving 12 to 24.
    assertArrayEquals(bytes.slice(12, 25), IOUtils.toByteArray(slice))
    assertEquals(-1, slice.read())
    // A start beyond the stream's end gives an empty slice, not an error.
    assertArrayEquals(Array.empty[Byte], IOUtils.toByteArray(new ByteArrayInputStream(bytes).slice(3000, 3010)))
  }

  /**
   * Each read and write sleeps 30 ms, so each wrapper must report at least that much.
   */
  @Test def tracksTimeSpentInStreams(): Unit = {
    val in = TimeTrackingInputStream(new InputStream {
      def read(): Int = { Thread.sleep(30); 1 }
    })
    val out = TimeTrackingOutputStream(new OutputStream {
      def write(b: Int): Unit = Thread.sleep(30)
    })
    out.write(in.read())
    assertTrue(in.overhead >= 30 && out.overhead >= 30)
    // 30 ms is 30,000,000 ns.
    assertTrue(in.overheadNanos >= 30000000L)
  }
}
