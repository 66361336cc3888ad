/*
 * Helpers that give Java code Scala sequences and typed arrays without implicit parameters.
 */
package com.weldezo.is.scalautil.javautil

import scala.collection.JavaConverters._
import scala.reflect.ClassTag

/**
 * Scala collections for Java callers.
 */
object CollectionUtil {
  def toSeq[T](list: java.util.List[T]): Seq[T] = list.asScala

  def toArray[T <: AnyRef](values: TraversableOnce[T], elementType: Class[T]): Array[T] =
    // A ClassTag built from elementType gives the array its runtime element type.
    values.toArray(ClassTag[T](elementType))
}
