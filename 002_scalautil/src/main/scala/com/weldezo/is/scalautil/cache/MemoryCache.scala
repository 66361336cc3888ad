/*
 * Unbounded Cache kept in a ConcurrentHashMap, so its operations may be called from several
 * threads without extra locking.
 */
package com.weldezo.is.scalautil.cache

import java.util.concurrent.ConcurrentHashMap

/**
 * Cache in a concurrent hash map, without limits.
 */
class MemoryCache[A, B] extends Cache[A, B] {
  private val entries = new ConcurrentHashMap[A, B]

  def contains(key: A): Boolean = entries.containsKey(key)

  /**
   * ConcurrentHashMap never holds null values, so a null result means absent and becomes None.
   */
  def get(key: A): Option[B] = Option(entries.get(key))

  def put(key: A, value: B): Unit = entries.put(key, value)

  def delete(key: A): Unit = entries.remove(key)

  def clear(): Unit = entries.clear()
}
