/*
 * Bundles a getter and setter so callers read and assign through value.
 */
package com.weldezo.is.scalautil.config

case class Prop[T](getter: () => T, setter: T => Unit) {
  def value: T = getter()

  def value_=(value: T): Unit = setter(value)
}
