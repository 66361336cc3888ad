package com.weldezo.is.scalautil.parsers

import scala.collection.mutable.ListBuffer

/**
 * Comma-separated values: one row a line, fields in double quotes may hold commas and line breaks,
 * and "" stands for a quote inside them. Empty lines are skipped.
 */
object CsvParser {
  def parse(text: String): List[List[String]] = {
    val rows = ListBuffer[List[String]]()
    val row = ListBuffer[String]()
    val field = new StringBuilder
    var quoted = false
    var i = 0

    def endField(): Unit = {
      row += field.toString
      field.clear()
    }

    def endRow(): Unit = {
      if (row.nonEmpty || field.nonEmpty) {
        endField()
        rows += row.toList
      }
      row.clear()
    }

    while (i < text.length) {
      val c = text.charAt(i)
      if (quoted) {
        if (c != '"') field += c
        else if (i + 1 < text.length && text.charAt(i + 1) == '"') {
          field += c
          i += 1
        }
        else quoted = false
      }
      else c match {
        case '"' => quoted = true
        case ',' => endField()
        case '\n' => endRow()
        case '\r' =>
        case _ => field += c
      }
      i += 1
    }
    endRow()
    rows.toList
  }
}
