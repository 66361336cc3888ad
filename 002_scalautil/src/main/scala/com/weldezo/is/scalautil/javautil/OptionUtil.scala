package com.weldezo.is.scalautil.javautil

import scala.collection.JavaConverters._

/**
 * scala.Option for Java callers.
 */
object OptionUtil {
  def toNullable[T >: Null](option: Option[T]): T = option.orNull

  def getOr[T](option: Option[T], defaultValue: T): T = option.getOrElse(defaultValue)

  /** The value, if any, for a Java for-each loop */
  def iter[T](option: Option[T]): java.lang.Iterable[T] = option.toList.asJava
}
