/*
 * Implements DataInput and DataOutput over a FIFO queue of boxed values instead of bytes: each
 * write call enqueues one object, and the matching read dequeues it and casts it back. Reads must
 * follow the writes in the same order and with the same types, or the cast fails. Offset, string,
 * line, skip and unsigned variants throw UnsupportedOperationException.
 */
package com.weldezo.is.persistence.incubator

import java.io.{DataInput, DataOutput}
import scala.collection.mutable

/**
 * Simple DataInput/DataOutput that keeps every written value as a boxed object in a queue
 * and hands them back in the same order.
 */
class DataBuffer extends DataInput with DataOutput {

  /**
   * Shared by both sides. Reading from an empty queue throws NoSuchElementException from dequeue.
   */
  val queue: mutable.Queue[AnyRef] = mutable.Queue.empty

  def write(b: Int) {
    // The Int-to-Byte conversion keeps only the low 8 bits, so write(300) stores 44.
    queue += Byte.box(b.asInstanceOf[Byte])
  }

  def write(b: Array[Byte]) {
    // The array is enqueued by reference, so later changes to b show up in what readFully returns.
    queue += b
  }

  def write(b: Array[Byte], off: Int, len: Int): Nothing = {
    throw new UnsupportedOperationException
  }

  def writeBoolean(v: Boolean) {
    queue += Boolean.box(v)
  }

  def writeByte(v: Int) {
    queue += Byte.box(v.asInstanceOf[Byte])
  }

  def writeShort(v: Int) {
    // Truncates to 16 bits, so 70000 is stored as 4464.
    queue += Short.box(v.asInstanceOf[Short])
  }

  def writeChar(v: Int) {
    queue += Char.box(v.asInstanceOf[Char])
  }

  def writeInt(v: Int) {
    queue += Int.box(v)
  }

  def writeLong(v: Long) {
    queue += Long.box(v)
  }

  def writeFloat(v: Float) {
    queue += Float.box(v)
  }

  def writeDouble(v: Double) {
    queue += Double.box(v)
  }

  def writeBytes(s: String): Nothing = {
    throw new UnsupportedOperationException
  }

  def writeChars(s: String): Nothing = {
    throw new UnsupportedOperationException
  }

  def writeUTF(s: String): Nothing = {
    throw new UnsupportedOperationException
  }

  def readFully(b: Array[Byte]) {
    // Consumes one whole array written by write(Array[Byte]); the assert requires b to have
    // exactly that array's length.
    val result = queue.dequeue().asInstanceOf[Array[Byte]]
    assert(result.size == b.size)
    result.copyToArray(b)
  }

  def readFully(b: Array[Byte], off: Int, len: Int): Nothing = {
    throw new UnsupportedOperationException
  }

  def skipBytes(n: Int): Nothing = {
    throw new UnsupportedOperationException
  }

  def readBoolean(): Boolean = {
    queue.dequeue().asInstanceOf[Boolean]
  }

  def readByte(): Byte = {
    queue.dequeue().asInstanceOf[Byte]
  }

  def readUnsignedByte(): Nothing = {
    throw new UnsupportedOperationException
  }

  def readShort(): Short = {
    queue.dequeue().asInstanceOf[Short]
  }

  def readUnsignedShort(): Nothing = {
    throw new UnsupportedOperationException
  }

  def readChar(): Char = {
    queue.dequeue().asInstanceOf[Char]
  }

  def readInt(): Int = {
    // Expects a value written by writeInt; a boxed Short or Long in that slot fails the cast.
    queue.dequeue().asInstanceOf[Int]
  }

  def readLong(): Long = {
    queue.dequeue().asInstanceOf[Long]
  }

  def readFloat(): Float = {
    queue.dequeue().asInstanceOf[Float]
  }

  def readDouble(): Double = {
    queue.dequeue().asInstanceOf[Double]
  }

  def readLine(): Nothing = {
    throw new UnsupportedOperationException
  }

  def readUTF(): Nothing = {
    throw new UnsupportedOperationException
  }

}
