/*
 * Helpers that pull one side out of an Either, either strictly or with a fallback default.
 */
package com.weldezo.is.scalautil.javautil

object EitherUtil {
  /**
   * Throws NoSuchElementException when given a Right; rightOf likewise fails on a Left.
   */
  def leftOf[A, B](either: Either[A, B]): A = either.left.get

  def rightOf[A, B](either: Either[A, B]): B = either.right.get

  def leftOrElse[A, B](either: Either[A, B], defaultValue: A): A = either match {
    case Left(value) => value
    case Right(_) => defaultValue
  }

  def rightOrElse[A, B](either: Either[A, B], defaultValue: B): B = either match {
    case Left(_) => defaultValue
    case Right(value) => value
  }

}
