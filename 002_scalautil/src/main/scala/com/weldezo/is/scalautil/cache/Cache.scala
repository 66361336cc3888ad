/*
 * Keyed value store contract: lookup, presence check, insertion, removal of one key and removal of
 * all entries.
 */
package com.weldezo.is.scalautil.cache

/**
 * Values by key.
 */
trait Cache[A, B] {
  def contains(key: A): Boolean

  def get(key: A): Option[B]

  def put(key: A, value: B): Unit

  def delete(key: A): Unit

  def clear(): Unit
}
