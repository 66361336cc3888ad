/*
 * Tests that RoundRobin blacklists a failing delegate for a growing time and puts it back into
 * rotation once a retry through unBlackList succeeds.
 */
package com.weldezo.is.scalautil.proxy.balancer

import java.io.IOException

import org.junit.Assert._
import org.junit.Test

import scala.util.Try

class RoundRobinTest {
  class Delegate(val name: String) {
    var failing = false

    def call(): String = if (failing) throw new IOException(name) else name
  }

  @Test def blacklistsFailingDelegateAndTakesItBack(): Unit = {
    val (a, b) = (new Delegate("a"), new Delegate("b"))
    val roundRobin = new RoundRobin(Array(a, b), 0, 100, 1000)
    def call() = Try(roundRobin.getDelegate.get.invoke(_.call()))
    // A blacklisted score is read as Int.MaxValue plus the retry time, so subtracting since gives
    // the blacklist length in ms.
    def blacklistedFor(since: Long) = roundRobin.delegates(1).score - Int.MaxValue - since

    b.failing = true
    // b fails, but the first call is expected to reach a.
    assertEquals("a", call().get)
    var time = System.currentTimeMillis
    assertTrue(call().isFailure)
    assertTrue(blacklistedFor(time) >= 100 && blacklistedFor(time) < 200)
    assertEquals(List("a", "a"), List(call().get, call().get))

    Thread.sleep(110)
    time = System.currentTimeMillis
    roundRobin.unBlackList(_.call())
    // The failed retry doubles the blacklist time from 100 to 200 ms.
    assertTrue(blacklistedFor(time) >= 200 && blacklistedFor(time) < 300)

    b.failing = false
    Thread.sleep(210)
    roundRobin.unBlackList(_.call())
    // Once b answers again, two calls reach both delegates.
    assertEquals(Set("a", "b"), Set(call().get, call().get))
  }
}
