package com.weldezo.is.scalautil.cache

/**
 * Key of a cache entry: a 16-byte digest of what the entry was made from.
 */
case class CacheKey(digest: Array[Byte])
