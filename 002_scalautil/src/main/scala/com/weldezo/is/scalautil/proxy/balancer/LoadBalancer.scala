/*
 * Spreads calls over a fixed pool of delegates, each wrapped in a BlacklistableWrapper. invoke
 * takes the lowest-scoring wrapper, preferring available delegates with the fewest in-flight
 * calls, and repeats while no result is obtained. It throws an Error once even the best choice is
 * blacklisted.
 */
package com.weldezo.is.scalautil.proxy.balancer

import com.weldezo.is.scalautil.logging.Logging

class LoadBalancer[A](delegates: Seq[A], numRetries: Int,
                      initialTimeout: Long, maxTimeout: Long) extends Logging {
  require(delegates.size > 0, "LoadBalancer must be initialized with non empty delegate pool")

  private val pool = delegates.map(new BlacklistableWrapper(_, numRetries, initialTimeout, maxTimeout)).toArray
  private val lock = new Object
  private var index: Int = 0

  def invoke[B](code: A => B): B = {
    var result: Option[B] = None
    while (result.isEmpty) {
      val delegate: BlacklistableWrapper[A] = bestDelegate()
      if (delegate.isAvailable) {
        result = logNoRethrow(Warning, delegate.invoke(code))
      } else {
        throw new Error("no more healthy delegates left (either none were specified or all are blacklisted)")
      }
    }
    result.get
  }

  def unblackList(validator: A => Unit) {
    val now = System.currentTimeMillis()
    pool.foreach(_.tryUnBlacklist(validator))
  }

  private def bestDelegate(): BlacklistableWrapper[A] = {
    // The start rotates so equal scores go to successive delegates, since minBy keeps the first
    // minimum; with three delegates and index 1 the order is 1, 2, 0.
    val start: Int = lock.synchronized {
      val result = index
      index = (index + 1) % pool.size
      result
    }
    (pool.slice(start, pool.size) ++ pool.slice(0, start)).minBy(_.score)
  }
}
