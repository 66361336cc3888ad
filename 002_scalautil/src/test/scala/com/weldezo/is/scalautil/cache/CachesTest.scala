/*
 * Tests IndexLruMap's least-recently-used ordering and SelfInvalidatingCache's dropping of entries
 * named in an update feed.
 */
package com.weldezo.is.scalautil.cache

import java.util.logging.Level

import org.junit.Assert._
import org.junit.Test

import scala.collection.mutable

class CachesTest {
  /**
   * Sixteen bytes all equal to n, so keys for different n differ while equal-content keys compare
   * equal.
   */
  private def key(n: Int) = CacheKey(Array.fill[Byte](16)(n.toByte))

  @Test def indexLruMapEvictsLeastRecentlyUsed(): Unit = {
    val map = new IndexLruMap(2)
    for (n <- 1 to 4) assertEquals(None, map.put(key(n), n))
    assertEquals(Some(1L), map.get(key(1)))
    assertEquals(Some(2L), map.put(key(2), 20))
    assertEquals(Some(3L), map.remove(key(3)))
    assertEquals(3L, map.size)
    // Recency after the steps above: puts give 1,2,3,4; get(1) gives 2,3,4,1; re-putting 2 gives
    // 3,4,1,2; removing 3 leaves 4,1,2, so values come out 4, 1 and then 20.
    assertEquals(List(4L, 1L, 20L), List.fill(3)(map.removeLru()))
    assertEquals(None, map.get(key(1)))
  }

  @Test def selfInvalidatingCacheDropsReportedEntries(): Unit = {
    val feed = mutable.Buffer[(Long, Option[String])]()
    val cache = new MemoryCache[String, Int] with SelfInvalidatingCache[String, Int] {
      protected def lastUpdated: Long = 0L

      // Only feed entries newer than time are reported, so each update is seen once.
      protected def updatesSince(time: Long): List[(Long, Option[String])] = feed.filter(_._1 > time).toList

      protected def log(level: Level, message: String): Unit = {}

      def updateDelay: Long = 0L
    }
    Seq("a" -> 1, "b" -> 2, "c" -> 3).foreach { case (k, v) => cache.put(k, v) }
    // An update naming key a at time 5 should evict only a.
    feed += 5L -> Some("a")
    assertEquals(None, cache.get("a"))
    assertEquals(Some(2), cache.get("b"))
    assertEquals(5L, cache.latestUpdate)
    // An update with no key is expected to empty the whole cache, so c is gone.
    feed += 7L -> None
    assertFalse(cache.contains("c"))
    // One hit for b, two misses for a and c, and one purge from the keyless update.
    assertEquals((1L, 2L, 1L), (cache.hits, cache.misses, cache.purges))
  }
}
