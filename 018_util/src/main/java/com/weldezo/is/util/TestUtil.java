/*
 * Fills the heap with a thousand discarded megabyte arrays, then requests garbage collection.
 */
package com.weldezo.is.util;

public class TestUtil {

  private TestUtil() { }

  public static void forceGC() {
    byte[] buffer;
    for (int index = 0; index < 1000; index++) {
      buffer = new byte[1000000];
    }
    System.gc();
  }
}
