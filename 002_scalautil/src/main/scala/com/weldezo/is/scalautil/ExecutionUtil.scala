package com.weldezo.is.scalautil

import java.io.Closeable
import java.util.logging.{Level, Logger}

import scala.util.control.NonFatal

object ExecutionUtil {
  private val Log = Logger.getLogger(getClass.getName)

  /** Passes c to f and closes c afterwards, also when f throws */
  def withCloseable[C <: Closeable, T](c: C)(f: C => T): T =
    try f(c) finally c.close()

  /** Runs f; an exception it throws is logged and dropped */
  def doQuietly(f: => Unit): Unit =
    try f catch {
      case NonFatal(e) => Log.log(Level.WARNING, e.toString, e)
    }
}
