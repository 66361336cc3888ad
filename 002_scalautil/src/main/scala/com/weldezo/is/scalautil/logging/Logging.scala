package com.weldezo.is.scalautil.logging

import java.util.logging.{Level, Logger}

import scala.util.control.NonFatal

/**
 * A java.util.logging logger named after the class.
 */
trait Logging {
  protected final val Warning: Level = Level.WARNING
  protected final val Severe: Level = Level.SEVERE

  private lazy val logger = Logger.getLogger(getClass.getName)

  protected def log(level: Level, message: String): Unit = logger.log(level, message)

  /** Runs f; an exception it throws is logged at level and gives None */
  protected def logNoRethrow[T](level: Level, f: => T): Option[T] =
    try Some(f) catch {
      case NonFatal(e) =>
        logger.log(level, e.toString, e)
        None
    }
}
