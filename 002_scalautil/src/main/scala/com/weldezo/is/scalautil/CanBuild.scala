package com.weldezo.is.scalautil

import scala.collection.breakOut
import scala.collection.generic.CanBuildFrom

/**
 * Builders to pass explicitly to map and its kin, whatever collection the source is.
 */
object CanBuild {
  def map[K, V]: CanBuildFrom[Any, (K, V), Map[K, V]] = breakOut
}
