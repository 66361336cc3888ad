/*
 * Wraps one delegate, counting its concurrent calls and putting it out of service after repeated
 * failures. invoke raises the overlap counter, runs the code, then on success clears the failure
 * state or on a throw records a failure under the object lock. accessibleTime is zero while the
 * delegate is usable, otherwise the time from which it may be retried. tryUnBlacklist lets a
 * caller probe a blacklisted delegate once that time has passed.
 */
package com.weldezo.is.scalautil.proxy.balancer

import java.util.Date
import java.util.concurrent.atomic.AtomicInteger

import com.weldezo.is.scalautil.logging.Logging

class BlacklistableWrapper[A](delegate: A, numRetries: Int, initialTimeout: Long,
                              maxTimeout: Long) extends Logging {

  /**
   * Negative values count the failures still tolerated before blacklisting; positive values are
   * the current blacklist period in ms.
   */
  private var timeout: Long = -numRetries
  private var accessibleTime: Long = 0
  private val overlap: AtomicInteger = new AtomicInteger(0)

  /**
   * Available delegates score by in-flight calls; blacklisted ones add accessibleTime to
   * Int.MaxValue so they rank after every available one.
   */
  def score: Long = accessibleTime match {
    case 0 => overlap.get() //TODO what if delegate is dead?
    case _ => Int.MaxValue + accessibleTime // not available
  }

  def isAvailable: Boolean = 0 == accessibleTime

  def invoke[B](code: A => B): B = {
    overlap.incrementAndGet()
    try {
      val result = code(delegate)
      unBlacklist()
      result
    }
    catch {
      case e: Throwable =>
        blacklist()
        throw e
    }
    finally {
      overlap.decrementAndGet()
    }

  }

  def tryUnBlacklist(code: A => Unit): Unit = if (accessibleTime != 0) {
    //using this as this blacklistable is coerced down to the object lock
    this.synchronized {
      // Only once the period has elapsed; a failing probe goes through invoke and so re-blacklists
      // with a longer period.
      if (accessibleTime <= System.currentTimeMillis) {
        log(Warning, "Retrying blacklisted delegate " + delegate + " accessible from: " +
          new Date(accessibleTime) + " (" + accessibleTime + ')')
        logNoRethrow(Warning, invoke(code))
      }
    }
  }

  private def blacklist(): Unit = {
    val time: Long = System.currentTimeMillis
    val message: StringBuilder = StringBuilder.newBuilder
    def append(pieces: Any*) {pieces.foreach(message.append(_))}
    append(delegate, ' ')
    //using this as this blacklistable is coerced down to the object lock
    this.synchronized {
      // A failure reported by an overlapping call after blacklisting leaves the period unchanged.
      if (accessibleTime <= time) {
        if (timeout < 0) {
          timeout += 1
          append("failed, ", -timeout, " attemts left. ")
        } else {
          // Parses as ((timeout * 2) max initialTimeout) min maxTimeout; with numRetries 2,
          // initialTimeout 1000 and maxTimeout 8000, timeout goes -2, -1, 0, then 1000, 2000,
          // 4000, 8000 and stays at 8000.
          timeout = timeout * 2 max initialTimeout min maxTimeout
          append("blacklisted for ", timeout, " ms. ")
          accessibleTime = time + timeout
          append(" Will be accessible at: ", new Date(accessibleTime), " (", accessibleTime, ')')
        }
      } else {
        append("is already blacklisted with pending timeout of ", timeout, ". Timeout is left unchanged.")
        append(" Will be accessible at: ", new Date(accessibleTime), " (", accessibleTime, ')')
      }
    }
    log(Warning, message.toString())
  }

  private def unBlacklist(): Unit = {
    var result = false
    //using this as this blacklistable is coerced down to the object lock
    this.synchronized {
      // Logged only if the delegate had actually been blacklisted.
      result = timeout > 0
      timeout = -numRetries
      accessibleTime = 0
    }
    if(result) log(Warning, delegate + " unBlacklisted")
  }
}
