package com.weldezo.is.scalautil.cache

/**
 * Key of a cache entry: a 16-byte digest of what the entry was made from. Keys with the same digest
 * bytes are equal.
 */
case class CacheKey(digest: Array[Byte]) {
  override def equals(obj: Any): Boolean = obj.isInstanceOf[CacheKey] && java.util.Arrays.equals(digest, obj.asInstanceOf[CacheKey].digest)

  override def hashCode(): Int = java.util.Arrays.hashCode(digest)
}
