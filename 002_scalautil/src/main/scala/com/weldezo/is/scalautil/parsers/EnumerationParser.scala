/*
 * Turns a string into an Enumeration value by exact match against each value's toString, throwing
 * ParsingException for names it does not know.
 */
package com.weldezo.is.scalautil.parsers

import com.weldezo.is.scalautil.CanBuild
import com.weldezo.is.util.text.{Parser, ParsingException}

object EnumerationParser extends Serializable {
  def apply[T <: Enumeration](enum: T): Parser[T#Value] = new EnumerationParser[T](enum)
}

class EnumerationParser[T <: Enumeration](enum: T) extends Parser[T#Value] {
  private val values: Map[String, enum.Value] = enum.values.map(v => v.toString -> v)(CanBuild.map)

  /**
   * Matching is case-sensitive, so "red" does not find a value named "Red".
   */
  override def parse(value: String): T#Value = values.getOrElse(value, throw new ParsingException(3, value, null))
}
