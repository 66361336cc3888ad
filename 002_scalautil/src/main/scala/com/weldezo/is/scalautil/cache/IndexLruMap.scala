/*
 * Maps each CacheKey, through its 16-byte digest, to a long index, with the pairs held as
 * fixed-size serialized records in an OffHeapLruBuffer wrapped by a LinearOpenAddressingHashList.
 * Entries compare and hash by key bytes alone, so a probe entry with a dummy index finds the
 * stored record. put, get and remove locate a record with extract. get and put re-position an
 * existing record by removing it and adding it back, and removeLru takes whatever the delegate's
 * iterator yields first.
 */
package com.weldezo.is.scalautil.cache

import java.io.{DataInput, DataOutput}
import java.util

import com.weldezo.is.scalautil.collections.OffHeapLruBuffer
import com.weldezo.is.util.StringUtil._
import com.weldezo.is.util.collections.LinearOpenAddressingHashList
import com.weldezo.is.util.serializers.Serializer

private object IndexLruMap {
  val keySize = 16

  type Bytes = Array[Byte]

  /**
   * Equality and hash use only the key bytes, so two entries with the same key and different
   * indexes are the same set member.
   */
  class Entry(val key: Bytes, val index: Long) {
    assert(key.length == keySize)

    def this(key: CacheKey, index: Long) = this(key.digest, index)

    override def hashCode(): Int = util.Arrays.hashCode(key)

    override def equals(obj: scala.Any): Boolean = obj.isInstanceOf[Entry] && util.Arrays.equals(key, obj.asInstanceOf[Entry].key)

    override def toString: String = key.map(toHexString).mkString("") + "->" + index
  }

  object EntrySerializer extends Serializer[Entry] {
    def load(in: DataInput): Entry = {
      val key: Bytes = new Array(keySize)
      in.readFully(key)

      val index: Long = in.readLong

      new Entry(key, index)
    }

    def store(value: Entry, out: DataOutput) {
      out.write(value.key)

      out.writeLong(value.index)
    }

    /**
     * Record width is 16 key bytes plus 64 / 8 = 8 index bytes, so 24 bytes.
     */
    val dataLength: Int = keySize + java.lang.Long.SIZE / java.lang.Byte.SIZE
  }

  /**
   * Probe for lookups; the -1 index is never read because equality ignores it.
   */
  def query(key: CacheKey) = new Entry(key.digest, -1)
}

/**
  * Maps CacheKeys to indexes. This index can be used to store/retrieve cache entry data.
  * <p/>
  * Stores mappings in lru buffer.
  */
class IndexLruMap(initialCapacity: Int) {

  import com.weldezo.is.scalautil.cache.IndexLruMap._

  private val delegate = {
    val loadFactor = 0.75f
    // Sized so initialCapacity entries stay under the 0.75 load factor; for example 3 / 0.75 =
    // 4.0, ceil 4, plus 1 gives 5 slots.
    val hashCapacity = Math.ceil(initialCapacity / loadFactor).toInt + 1
    assert(hashCapacity > 0)
    new LinearOpenAddressingHashList[Entry](new OffHeapLruBuffer(hashCapacity, EntrySerializer))
  }

  /**
    * Removes least recently used entry and returns its index.
    */
  def removeLru(): Long = {
    val it = delegate.iterator
    // The first entry in iteration order is the one evicted.
    val result = it.next
    it.remove()
    result.index
  }

  /**
    * Puts entry to the map and returns its previous value if any.
    */
  def put(key: CacheKey, index: Long): Option[Long] = {
    val entry = new Entry(key, index)

    val add = delegate.add(entry)
    // A false result means an equal key is already stored, so the old index is read before the
    // record is replaced.
    if (add) None
    else {
      val existing = delegate.extract(entry)
      delegate.remove(entry)
      // The slot was just freed, so a failed re-add means the delegate is inconsistent.
      if (!delegate.add(entry)) throw new IllegalStateException
      Some(existing.index)
    }
  }

  /**
    * Returns entry value and promotes entry in lru queue.
    */
  def get(key: CacheKey): Option[Long] = {
    val entry = delegate.extract(query(key))
    if (entry == null) None
    else {
      // Removing and re-adding the same entry is how the lookup re-positions it in the buffer.
      delegate.remove(entry)
      delegate.add(entry)
      Some(entry.index)
    }
  }

  def remove(key: CacheKey): Option[Long] = {
    val entry = delegate.extract(query(key))
    if (entry == null) None
    else {
      delegate.remove(entry)
      Some(entry.index)
    }
  }

  def clear() {
    delegate.clear()
  }

  def size: Long = delegate.size
}
