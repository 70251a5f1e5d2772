/*
 * Runs the connector end to end against an in-memory H2 database: opening and closing connections,
 * listing databases, tables and columns, reading rows, guessing and saving the query dialect, and
 * counting rows. The helpers build the host's property map, open connections through
 * openConnection and drain a reader into Scala lists.
 */
package com.ralvaza.jdbclib

import java.nio.file.Files

import com.ralvaza.connectors._
import com.ralvaza.jdbclib.Configuration.{ProviderSpecificConfig, QuerySettings}
import com.ralvaza.jdbclib.GenericJDBCImplementation._
import org.junit.Assert._
import org.junit.{Before, Test}

import scala.collection.JavaConversions._
import scala.util.Try

// Each test goes through the H2 driver folder that the build fills; stubs/example.sql sets up the data.
class GenericJDBCImplementationTest {
  private val description = ConnectorDescriptionJson(null)
  /**
   * A table query with no SQL, so the reader must build a SELECT from the schema and table.
   */
  private val people = Query(null, "PUBLIC", "PEOPLE")

  private def properties(extra: (String, String)*): java.util.Map[String, String] =
    // INIT runs the setup script on connecting, and the extra pairs come last in ++, so they
    // override these defaults.
    Map("connectionString" -> "jdbc:h2:mem:t;INIT=RUNSCRIPT FROM 'stubs/example.sql'",
      "driverLocation" -> "target/drivers", "Database" -> "T") ++ extra

  private def open(extra: (String, String)*) = openConnection(properties(extra: _*), description).unsafeRunSync()

  private def read(connection: DatabaseConnection, query: Query) = {
    val reader = createDataReader(connection, query).unsafeRunSync()
    // Reads until readRow is empty; the reader is never closed here.
    Iterator.continually(reader.readRow()).takeWhile(_.isPresent).map(_.get.toList).toList
  }

  private def savedConfigs = Configuration.getProviderSpecificConfigs(ConfigPaths.driverConfigsPath).unsafeRunSync()

  // Saved provider configs go to a fresh folder for each test.
  @Before def freshHome(): Unit = System.setProperty("user.home", Files.createTempDirectory("home").toString)

  @Test def opensDescribesAndCloses(): Unit = {
    val connection = open()
    assertEquals("org.h2.Driver", getGenericJDBCConnection(connection).driverClassName)
    // Only one driver class is declared in the H2 folder, so the details list it alone; a
    // connection with null state gives no details.
    assertEquals(Map("classes" -> "[\"org.h2.Driver\"]"), getDetails(connection).unsafeRunSync())
    assertEquals(Map(), getDetails(new DatabaseConnection(null)).unsafeRunSync())
    closeConnection(connection).unsafeRunSync()
    assertTrue(getSqlConnection(connection).isClosed)
  }

  @Test def openFailsWithFixedMessages(): Unit = {
    // If opening succeeds, failed.get throws instead, so the test still fails.
    def failure(extra: (String, String)*) = Try(open(extra: _*)).failed.get
    val wrongClass = failure("driverClassName" -> "no.such.Driver")
    assertTrue(wrongClass.isInstanceOf[ClassNotFoundException])
    assertEquals("Cannot connect with the provided Driver's Class Name", wrongClass.getMessage)
    assertEquals("Cannot connect with the provided JDBC JAR's Folder", failure("driverLocation" -> "target/none").getMessage)
  }

  @Test def loggedConnectionStringHidesThePassword(): Unit =
    // Only the password value is replaced: the match stops at the semicolon, so USER=sa stays.
    assertEquals("jdbc:h2:mem:t;PASSWORD=***;USER=sa", ConnectionString.mangleConnectionString("jdbc:h2:mem:t;PASSWORD=secret;USER=sa"))

  @Test def listsDatabasesTablesAndColumns(): Unit = {
    val connection = open()
    assertEquals(List("T"), getDbList(connection).unsafeRunSync())
    // PUBLIC is no catalog: the later look-up finds it as a schema.
    for (database <- List("T", "PUBLIC"))
      assertEquals(List(("CITIES", TableType.Table), ("CITY_PEOPLE", TableType.View), ("PEOPLE", TableType.Table)),
        getAllTableSchema(connection, database).unsafeRunSync().map(table => (table.tableName, table.tableType)))
    // With SQL given, columns come from the result set's metadata, so only NAME appears.
    assertEquals(List(ColumnSchema("NAME", "CHARACTER VARYING")),
      getTableSchema(connection, "PUBLIC", "PEOPLE", "SELECT NAME FROM PEOPLE").unsafeRunSync().columns.toList)
    // Empty SQL falls back to table metadata, which finds the table under catalog T.
    val columns = getTableSchema(connection, "PUBLIC", "PEOPLE", "").unsafeRunSync()
    assertEquals(("T", List("ID", "NAME", "CITY_ID")), (columns.databaseName, columns.columns.map(_.name).toList))
  }

  @Test def guessesSavesAndReusesTheDialect(): Unit = {
    val connection = open()
    // The first candidate, double quotes qualified with the database, works in H2 and is saved on
    // the first read; the second read reuses it, so only one config is saved.
    for (_ <- 1 to 2) assertEquals(List(List(1, "Ada", 1), List(2, "Alan", 2), List(3, "Grace", 1)), read(connection, people))
    assertEquals(List(ProviderSpecificConfig("org.h2.Driver", QuerySettings("\"", qualifyWithDatabase = true))), savedConfigs)
  }

  @Test def readsGivenSqlAndReportsTheFirstDialectsError(): Unit = {
    val connection = open()
    assertEquals(List(List("Alan")), read(connection, Query("SELECT NAME FROM PEOPLE WHERE ID = 2", null, null)))
    val error = Try(read(connection, Query(null, "PUBLIC", "NOPE"))).failed.get
    // The error comes from the first candidate dialect, double-quoted and qualified with T, and a
    // failed guess saves nothing.
    assertTrue(error.getMessage.contains("SELECT * FROM \"T\".\"PUBLIC\".\"NOPE\""))
    assertEquals(Nil, savedConfigs)
  }

  @Test def worksWhenTheDatabaseIsNoCatalog(): Unit = {
    val connection = open("Database" -> "NOSUCHDB")
    // Null SQL falls back to table metadata like empty SQL; the catalog NOSUCHDB matches nothing,
    // so the schema-only look-up finds the columns.
    assertEquals(3, getTableSchema(connection, "PUBLIC", "PEOPLE", null).unsafeRunSync().columns.size)
    // H2 refuses the qualified dialect, so the guess goes on to the unqualified one.
    assertEquals(3, read(connection, people).size)
    assertEquals(List(ProviderSpecificConfig("org.h2.Driver", QuerySettings("\"", qualifyWithDatabase = false))), savedConfigs)
  }

  @Test def countsRowsOfATableAndOfAnSql(): Unit = {
    // Each count opens its own connection from the properties instead of taking an open one.
    assertEquals(3L, getNumberOfRows(properties(), people, description).unsafeRunSync())
    assertEquals(2L, getNumberOfRows(properties(), Query("SELECT * FROM PEOPLE WHERE CITY_ID = 1", null, null), description).unsafeRunSync())
    // A failed count still closes its connection, so the next count's session is the only one.
    val empty = properties("connectionString" -> "jdbc:h2:mem:count")
    // The fresh database named count has no PEOPLE table, so this count fails.
    assertTrue(Try(getNumberOfRows(empty, people, description).unsafeRunSync()).isFailure)
    assertEquals(1L, getNumberOfRows(empty, Query("SELECT * FROM INFORMATION_SCHEMA.SESSIONS", null, null), description).unsafeRunSync())
  }
}
