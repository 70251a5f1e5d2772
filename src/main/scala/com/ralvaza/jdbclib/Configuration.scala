package com.ralvaza.jdbclib

import java.nio.file.{Files, Path, StandardOpenOption}

import cats.effect.IO

import scala.collection.JavaConversions._

object Configuration {
  // How to write a table's SELECT for a driver: the identifier quote, and whether the database name
  // qualifies the table.
  case class QuerySettings(identifierQuote: String, qualifyWithDatabase: Boolean)

  case class ProviderSpecificConfig(driverClassName: String, querySettings: QuerySettings)

  // One config a line: driver class name, identifier quote and qualification, separated by tabs.
  def getProviderSpecificConfigs(path: Path): IO[Seq[ProviderSpecificConfig]] = IO {
    if (!Files.exists(path)) Nil
    else Files.readAllLines(path).toList.map(_.split("\t", -1)).map {
      case Array(driverClassName, quote, qualify) => ProviderSpecificConfig(driverClassName, QuerySettings(quote, qualify.toBoolean))
    }
  }

  def saveCustomConfig(config: ProviderSpecificConfig): IO[Unit] = IO {
    val path = ConfigPaths.driverConfigsPath
    val settings = config.querySettings
    Files.createDirectories(path.getParent)
    Files.write(path, Seq(Seq(config.driverClassName, settings.identifierQuote, settings.qualifyWithDatabase).mkString("\t")),
      StandardOpenOption.CREATE, StandardOpenOption.APPEND)
  }
}
