// Stand-in for the data-connectors host: does the host's part once and prints each result.
// Arguments: connection string, driver folder, database, schema, table.
package com.ralvaza.connectors

import cats.effect.IO
import com.ralvaza.jdbclib.GenericJDBCImplementation._

import scala.collection.JavaConversions._

object ExampleHost {
  def main(args: Array[String]): Unit = {
    val Array(connectionString, driverLocation, database, schema, table) = args
    val properties = Map("connectionString" -> connectionString, "driverLocation" -> driverLocation, "Database" -> database)
    val description = ConnectorDescriptionJson(null)
    val query = Query(null, schema, table)
    def printed[A](label: String, io: IO[A]): IO[A] = io.flatMap(a => IO { println(s"$label: $a"); a })
    (for {
      connection <- openConnection(properties, description)
      _ <- printed("Details", getDetails(connection))
      _ <- printed("Databases", getDbList(connection))
      _ <- printed("Tables", getAllTableSchema(connection, database))
      _ <- printed("Columns", getTableSchema(connection, schema, table, ""))
      reader <- createDataReader(connection, query)
      _ <- printed("Rows", IO(Iterator.continually(reader.readRow()).takeWhile(_.isPresent).map(_.get).toList))
      _ <- IO(reader.close())
      _ <- printed("Row count", getNumberOfRows(properties, query, description))
      _ <- closeConnection(connection)
    } yield ()).unsafeRunSync()
  }
}
