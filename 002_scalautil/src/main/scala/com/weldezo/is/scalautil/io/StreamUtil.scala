package com.weldezo.is.scalautil.io

import java.io.Reader

import org.apache.commons.io.IOUtils

object StreamUtil {
  /** The rest of the reader's text; the reader is left open */
  def readString(in: Reader): String = IOUtils.toString(in)
}
