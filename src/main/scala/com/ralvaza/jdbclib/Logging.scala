/*
 * Wraps console printing in IO, so nothing prints until the effect runs.
 */
package com.ralvaza.jdbclib

import cats.effect.IO

object Logging {
  def putStr(s: String): IO[Unit] = IO(println(s))

  def putStrs(lines: Seq[String]): IO[Unit] = IO(lines.foreach(println))
}
