/*
 * Stackable decorator over a Cache that counts hits and misses on contains and get and counts
 * purges on delete. processUpdates fetches (timestamp, optional key) pairs newer than the last
 * applied timestamp. A key is deleted, and None clears the whole cache. Passes are throttled by
 * updateDelay. When that delay is zero, every lookup first runs a pass. lastUpdate is seeded from
 * lastUpdated while the trait initializes, so the implementation must answer that call during
 * construction.
 */
package com.weldezo.is.scalautil.cache

import java.util.Date
import java.util.concurrent.atomic.AtomicLong
import java.util.logging.Level.{FINE, INFO}

import com.weldezo.is.util.cache.Cacheable

/**
 * Cache that invalidates its own entries by applying the updates reported since the last processed update.
 */
trait SelfInvalidatingCache[A, B] extends Cache[A, B] {
  protected def lastUpdated: Long

  protected def updatesSince(time: Long): List[(Long, Option[A])]

  protected def log(level: java.util.logging.Level, message: String)

  /**
   * Minimal time between two update passes. Zero makes every lookup process updates first.
   */
  def updateDelay: Long

  def latestUpdate: Long = lastUpdate.get

  def hits: Long = hitCount.get

  def misses: Long = missCount.get

  def purges: Long = purgeCount.get

  /**
   * Only the counters are reset; the update position and the throttle time stay as they are.
   */
  def clearStatistics(): Unit = {
    missCount.set(0)
    hitCount.set(0)
    purgeCount.set(0)
  }

  private val hitCount = new AtomicLong(0)
  private val missCount = new AtomicLong(0)
  private val purgeCount = new AtomicLong(0)

  abstract override def contains(key: A): Boolean = {
    if (updateDelay == 0L) processUpdates()

    val result = super.contains(key)

    if (result) hitCount.incrementAndGet() else missCount.incrementAndGet()

    result
  }

  abstract override def get(key: A): Option[B] = {
    if (updateDelay == 0L) processUpdates()

    val result = super.get(key)

    if (result.isDefined) hitCount.incrementAndGet() else missCount.incrementAndGet()

    result
  }

  abstract override def delete(key: A) {
    super.delete(key)
    purgeCount.incrementAndGet
  }

  /**
   * Zero means the first pass runs as soon as processUpdates is called, for any updateDelay not
   * above the current time.
   */
  private val lastProcessedTime = new AtomicLong(0)

  private val lastUpdate = new AtomicLong(lastUpdated)

  private val processUpdatesLock = new Object()

  def processUpdates() {
    // The lock serialises passes so two threads cannot apply the same updates or interleave
    // lastUpdate writes.
    processUpdatesLock.synchronized {
      val currentTime = System.currentTimeMillis
      // Example: with a delay of 5000, a last pass at 10000 and a current time of 14000, 4000 <
      // 5000, so the pass is skipped.
      if (updateDelay <= currentTime - lastProcessedTime.get) {
        lastProcessedTime.set(currentTime)

        val updates: List[(Long, Option[A])] = updatesSince(lastUpdate.get)

        if (!updates.isEmpty) {
          log(INFO, "Applying updates since " + new Date(lastUpdate.get))

          var cnt = 0
          var minTs = Long.MaxValue
          var maxTs = Long.MinValue

          for ((timeStamp, key) <- updates) {
            // Set per element, so after the loop it holds the last element's timestamp, and the
            // next query starts from there.
            lastUpdate.set(timeStamp)
            minTs = minTs min timeStamp
            maxTs = maxTs max timeStamp
            cnt = cnt + 1
            key match {
              case None =>
                log(FINE, timeStamp + ": clear: all")
                clear
              case Some(k) =>
                log(FINE, timeStamp + ": clear: '" + k + "'")
                // Goes through the overridden delete, so each keyed update also raises purgeCount,
                // while a full clear does not.
                delete(k)
            }
          }
          log(INFO, "Applied " + cnt + " updates from " + minTs + " to " + maxTs)
        }
      }
    }
  }
}

/**
 * Each entry reports a size of 1, so size-based accounting counts entries.
 */
private class CacheEntry[A](val data: A) extends Cacheable {
  val getSize: Int = 1
}
