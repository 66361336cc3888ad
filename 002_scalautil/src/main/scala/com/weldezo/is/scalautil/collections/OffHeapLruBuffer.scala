package com.weldezo.is.scalautil.collections

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, DataInputStream, DataOutputStream}
import java.nio.ByteBuffer

import com.weldezo.is.util.collections.LruBuffer
import com.weldezo.is.util.serializers.Serializer

/**
 * An LruBuffer in direct (off-heap) memory: each slot is its previous and next link followed by the
 * value as a fixed-length record written by the serializer.
 */
class OffHeapLruBuffer[T](capacity: Int, serializer: Serializer[T]) extends LruBuffer[T] {
  private val recordLength = serializer.dataLength
  private val slotLength = 8 + recordLength
  private val buffer = ByteBuffer.allocateDirect(capacity * slotLength)
  clear()

  def get(index: Int): T = {
    val offset = index * slotLength + 8
    val record = Array.tabulate(recordLength)(i => buffer.get(offset + i))
    serializer.load(new DataInputStream(new ByteArrayInputStream(record)))
  }

  def put(index: Int, value: T): Unit = {
    val out = new ByteArrayOutputStream(recordLength)
    serializer.store(value, new DataOutputStream(out))
    val offset = index * slotLength + 8
    out.toByteArray.iterator.take(recordLength).zipWithIndex.foreach { case (b, i) => buffer.put(offset + i, b) }
  }

  def prev(index: Int): Int = buffer.getInt(index * slotLength)

  def next(index: Int): Int = buffer.getInt(index * slotLength + 4)

  def setPrev(index: Int, prev: Int): Unit = if (index != -1) buffer.putInt(index * slotLength, prev)

  def setNext(index: Int, next: Int): Unit = if (index != -1) buffer.putInt(index * slotLength + 4, next)

  def size(): Int = capacity

  def clear(): Unit = for (i <- 0 until capacity) {
    setPrev(i, -1)
    setNext(i, -1)
  }

  /** The direct memory is freed when the buffer is collected. */
  def dispose(): Unit = {}

  def newInstance(capacity: Int): LruBuffer[T] = new OffHeapLruBuffer(capacity, serializer)
}
