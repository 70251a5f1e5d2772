/*
 * Picks a working SQL dialect for a connection by building one data reader per candidate provider
 * config and keeping the first that succeeds. guessSQL derives the candidates from the driver
 * class name and turns each into a deferred step through createDataReaderForConfig.
 * firstSuccessful then runs those steps one at a time.
 */
package com.ralvaza.jdbclib

import cats.effect.IO
import com.ralvaza.connectors.{ ConnectorDataReader, DatabaseConnection, Query }
import com.ralvaza.jdbclib.Configuration.ProviderSpecificConfig
import com.ralvaza.jdbclib.JDBCLayer.DataReader
import com.ralvaza.jdbclib.Logging.putStr

object DataReaderUtil {

  def guessSQL(
      connection: DatabaseConnection,
      query: Query
  ): IO[(ProviderSpecificConfig, ConnectorDataReader)] = {
    val driverClassName =
      GenericJDBCImplementation.getGenericJDBCConnection(connection).driverClassName
    val possibleConfigs = ConfigBuilder.generatePossibleConfigs(driverClassName, query)
    val readers =
      possibleConfigs.map(createDataReaderForConfig(connection, query, _))
    for {
      _ <- putStr("Trying to figure out driver's sql syntax...")
      // If every candidate fails, the first recorded failure is rethrown inside the IO; an empty
      // candidate list raises the generic "Guess SQL failed." error instead.
      configReaderPairOrErrors <- firstSuccessful(readers)
    } yield configReaderPairOrErrors.fold(
      errors => throw errors.headOption.getOrElse(new Throwable("Guess SQL failed.")),
      identity
    )
  }

  def createDataReaderForConfig(
      connection: DatabaseConnection,
      query: Query,
      providerSpecificConfig: ProviderSpecificConfig
  ): IO[(ProviderSpecificConfig, ConnectorDataReader)] = {
    val databaseName =
      GenericJDBCImplementation.getGenericJDBCConnection(connection).databaseName
    val generatedQuery =
      SQLQueryBuilder.build(query, databaseName, providerSpecificConfig.querySettings)

    putStr(s"Generated query: $generatedQuery").flatMap { _ =>
      // The DataReader is constructed inside IO, so a constructor failure becomes a failed step
      // that firstSuccessful can catch.
      IO((providerSpecificConfig, new DataReader(connection, generatedQuery)))
    }
  }

  private def firstSuccessful[A](
      actions: Seq[IO[A]]
  ): IO[Either[List[Throwable], A]] =
    firstSuccessful(actions, Nil)

  // Runs the actions in order and stops at the first success; otherwise collects every failure.
  private def firstSuccessful[A](
      actions: Seq[IO[A]],
      errors: List[Throwable]
  ): IO[Either[List[Throwable], A]] =
    actions match {
      case io :: ios =>
        io.attempt.flatMap { result =>
          // Appending keeps failures in attempt order, so guessSQL's headOption reports the
          // earliest one.
          result.fold(error => firstSuccessful(ios, errors :+ error), value => IO(Right(value)))
        }
      case Nil =>
        IO(Left(errors))
    }
}
