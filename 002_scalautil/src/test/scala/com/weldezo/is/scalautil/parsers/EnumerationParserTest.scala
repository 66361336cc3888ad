/*
 * Checks that EnumerationParser maps an exact value name to its Enumeration value and rejects a
 * wrong-case name with ParsingException code 3.
 */
package com.weldezo.is.scalautil.parsers

import com.weldezo.is.util.text.ParsingException
import org.junit.Assert._
import org.junit.Test

class EnumerationParserTest {
  object Color extends Enumeration {
    val Red, Green = Value
  }

  @Test def parsesValueByName(): Unit = {
    val parser = EnumerationParser(Color)
    assertEquals(Color.Green, parser.parse("Green"))
    try {
      parser.parse("green")
      fail()
    } catch {
      case e: ParsingException => assertEquals(3, e.getCode)
    }
  }
}
