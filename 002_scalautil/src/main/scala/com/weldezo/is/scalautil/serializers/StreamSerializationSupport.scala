package com.weldezo.is.scalautil.serializers

import java.io.{DataInput, DataOutput, InputStream, OutputStream}

import com.weldezo.is.scalautil.ExecutionUtil._
import com.weldezo.is.scalautil.io.{StreamReadable, StreamWritable, streamReadableStream, streamWritableStream}

/**
 * Offers a way to save InputStream/OutputStream to DataOutput/DataInput so that they can be properly retrieved by
 * DataInput.
 *
 * Usage examples:
 * <h3>Serialization:</h3>
 * <pre>
 * import StreamSerializationSupport._
 *
 * out: DataOutput =
 * ...
 * out.storeStream { os =>
 * ...
 * }
 * </pre>
 * <h3>Deserialization:</h3>
 * <pre>
 * import StreamSerializationSupport._
 *
 * in: DataInput =
 * ...
 * in.loadStream { is =>
 * ...
 * }
 * </pre>
 */
object StreamSerializationSupport {
  /** Maximum size of a block written to the DataOutput */
  val BlockSize = 1024

  /** Sent to mark end of stream. Can't use 0 or any other valid block size. */
  val EndOfStream = -1

  def embeddedStream(in: DataInput): InputStream = new EmbeddedInputStream(in)

  def embeddedStream(out: DataOutput): OutputStream = new EmbeddedOutputStream(out)

  def embeddedStreamReadable(in: DataInput): StreamReadable = embeddedStream(in)

  def embeddedStreamWritable(out: DataOutput): StreamWritable = embeddedStream(out)

  implicit class StreamableDataInput(val in: DataInput) extends AnyVal {
    /** Passes the embedded stream read from this DataInput to f and closes it afterwards */
    def loadStream[T](f: InputStream => T): T = {
      withCloseable(new EmbeddedInputStream(in))(f)
    }
  }

  implicit class StreamableDataOutput(val out: DataOutput) extends AnyVal {
    /** Passes an embedded stream written to this DataOutput to f and closes it afterwards */
    def storeStream(f: OutputStream => Unit): Unit = {
      withCloseable(new EmbeddedOutputStream(out))(f)
    }
  }

  /**
   * Breaks stream into blocks and writes them to DataOutput with each block prefixed with int value indicating block
   * size.
   */
  private class EmbeddedOutputStream(out: DataOutput) extends OutputStream {
    /**
     * Writing 2500 bytes and closing produces blocks of 1024, 1024 and 452, each after its int
     * size, then the int -1.
     */
    val buffer = new Array[Byte](BlockSize)
    var writeCnt: Int = 0
    var isClosed: Boolean = false

    override def write(b: Int) {
      ensureOpen()

      // Flushes only when the buffer is full and another byte arrives, so a block never exceeds
      // BlockSize.
      if (writeCnt == buffer.length) {
        flush()
      }
      buffer(writeCnt) = b.asInstanceOf[Byte]
      writeCnt += 1
    }

    override def flush() {
      ensureOpen()

      // Empty blocks are never written, so an empty stream is just the -1 marker.
      if (writeCnt > 0) {
        out.writeInt(writeCnt)
        out.write(buffer, 0, writeCnt)
        writeCnt = 0
      }
    }

    override def close() {
      // A second close writes no second end marker.
      if (!isClosed) {
        flush()
        out.writeInt(EndOfStream)
        isClosed = true
      }
    }

    private def ensureOpen() {
      if (isClosed) {
        throw new IllegalStateException("Attempt to write to a closed stream")
      }
    }
  }

  /**
   * Reverses operations performed by [[EmbeddedOutputStream]]
   */
  private class EmbeddedInputStream(in: DataInput) extends InputStream {
    val buffer = new Array[Byte](BlockSize)
    var isClosed: Boolean = false
    var writeCnt: Int = 0
    var readCnt: Int = 0

    override def read(): Int = {
      ensureOpen()

      if (readCnt >= writeCnt) {
        fillBuffer()
      }

      // After the marker readCnt and writeCnt both stay -1, so fillBuffer reads nothing more and
      // every later read returns -1.
      if (readCnt == EndOfStream) {
        EndOfStream
      } else {
        val rv = buffer(readCnt)
        readCnt += 1
        // Masking maps bytes 0x80 to 0xFF onto 128 to 255, so -1 only ever means end of stream.
        rv & 0xff
      }
    }

    /**
     * Unread blocks are not skipped. Callers must read to the end before reading what follows in
     * the DataInput.
     */
    override def close() {
      isClosed = true
    }

    private def fillBuffer() {
      if (writeCnt != EndOfStream) {
        writeCnt = in.readInt()
        if (writeCnt == EndOfStream) {
          readCnt = EndOfStream
        } else {
          require(writeCnt <= BlockSize, s"Invalid block size: $writeCnt (must be <= $BlockSize)")
          in.readFully(buffer, 0, writeCnt)
          readCnt = 0
        }
      }
    }

    private def ensureOpen() {
      if (isClosed) {
        throw new IllegalStateException("Attempt to read from a closed stream")
      }
    }
  }

}
