package com.weldezo.is.scalautil.proxy.balancer

import com.weldezo.is.scalautil.logging.Logging

/**
 * Each delegate is wrapped once here, so blacklist state lives in the wrappers and is shared by
 * all callers of this balancer.
 */
private[balancer] class RoundRobin[A <: AnyRef](_delegates: Array[A], numRetries: Int, initialTimeout: Long, maxTimeout: Long) extends Logging {
  val delegates = _delegates map { delegate =>
    new BlacklistableWrapper[A](delegate, numRetries, initialTimeout, maxTimeout)
  }
  var index: Int = 0

  /**
   * @return an available (non-blacklisted) delegate, running in round-robin mode
   */
  def getDelegate: Option[BlacklistableWrapper[A]] = {
    // Tries at most delegates.size candidates. With no delegates nothing is tried and None is
    // returned. Concurrent callers share the index, so one call may skip some delegates or see one
    // twice.
    for (i <- 0 until delegates.size) {
      val delegate = nextDelegate()
      delegate.synchronized {
        if (delegate.isAvailable) {
          return Some(delegate)
        }
      }
    }

    // if we get here, the full list of delegates has been iterated, and none of them is available
    None
  }

  /**
   * iterate over the list of delegates and call tryUnBlacklist on each one
   */
  def unBlackList(validator: (A) => Unit) {
    val time = System.currentTimeMillis()
    delegates foreach {_.tryUnBlacklist(validator)}
  }

  /**
   * @return the next delegate, this call is thread-safe
   */
  private def nextDelegate(): BlacklistableWrapper[A] = {
    delegates.synchronized {
      val delegate = delegates(index)
      // Wraps around, e.g. with 3 delegates the index goes 0, 1, 2, 0.
      index = (index + 1) % delegates.size
      delegate
    }
  }
}
