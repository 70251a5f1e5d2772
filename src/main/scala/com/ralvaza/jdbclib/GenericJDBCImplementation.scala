/*
 * Opens, inspects and reads from JDBC databases, with every step wrapped in cats-effect IO.
 * Opening a connection picks a driver folder and class, loads and registers the driver, and stores
 * the java.sql.Connection together with its connection string, driver location, driver class name
 * and database name as the state of a DatabaseConnection. Later calls recover that state through
 * getGenericJDBCConnection and pass the raw connection to JDBCLayer for row counts, database
 * lists, tables and column schemas. Data readers use a provider config matched by driver class
 * name, else the default config, else guessed SQL whose config is then saved.
 */
package com.ralvaza.jdbclib

import java.io.{File, FileNotFoundException}
import java.util.Optional

import cats.effect.IO
import com.ralvaza.connectors._
import com.ralvaza.jdbclib.Configuration.{ProviderSpecificConfig, saveCustomConfig}
import com.ralvaza.jdbclib.Logging.{putStr, putStrs}
import com.ralvaza.jdbclib.DriverLoading.loadAndRegisterDriver
import com.ralvaza.jdbclib.SchemaUtil.{ColumnsParameters, TableParametersGenerator}

import scala.collection.JavaConversions._
import scala.util.{Failure, Success, Try}

object GenericJDBCImplementation {

  def openConnection(properties: java.util.Map[String, String], descriptionJson: ConnectorDescriptionJson)
  : IO[DatabaseConnection] = {
    val connectionString = ConnectionString.getConnectionString(properties)
    // Both candidates go to chooseDriverLocation: the "driverLocation" property, or an empty
    // string when it is absent, and the description's jdbcDriversPath, which falls back to
    // "./lib".
    val driverLocation = DriverLoading.chooseDriverLocation(
      properties.getOrDefault("driverLocation", ""),
      descriptionJson.jdbcDriversPath().getOrElse("./lib"))
    val requestedDriverClassName = properties.getOrDefault("driverClassName", "")
    val userName = properties.getOrDefault("userName", "")
    val password = properties.getOrDefault("password", "")
    val databaseName = properties.getOrDefault("Database", "")

    // The log hides secrets: the connection string goes through mangleConnectionString, and the
    // password becomes one asterisk per character, so "abc" logs as "***".
    for {
      _ <- putStrs(List(
        "Open connection request with the following parameters:",
        s"Connection string: ${ConnectionString.mangleConnectionString(connectionString)}",
        s"Driver location: $driverLocation",
        s"Driver class name: $requestedDriverClassName",
        s"User name: $userName",
        s"Password: ${password.toList.map(_ => "*").mkString}"))
      driverClassName <- DriverLoading.chooseDefaultDriverClassName(requestedDriverClassName, new File(driverLocation))
      // attempt turns a loading failure into a Left value instead of a failed IO, so the match
      // below can rewrite the error message.
      maybeDriver <- loadAndRegisterDriver(driverLocation, driverClassName).attempt
    } yield maybeDriver match {
      // getConnection runs inside the IO's map, so a SQLException it throws fails the returned IO
      // rather than escaping at the call site.
      case Right(_) => new DatabaseConnection(
        new GenericJDBCConnection(java.sql.DriverManager.getConnection(connectionString, userName, password),
          connectionString, driverLocation, driverClassName, databaseName))
      // Only these two failure types get new messages; any other Throwable is rethrown unchanged.
      case Left(_: java.lang.ClassNotFoundException) =>
        throw new ClassNotFoundException("Cannot connect with the provided Driver's Class Name")
      case Left(_: FileNotFoundException) =>
        throw new FileNotFoundException("Cannot connect with the provided JDBC JAR's Folder")
      case Left(ex: Throwable) =>
        throw ex
    }
  }

  def closeConnection(connection: DatabaseConnection): IO[Unit] = {
    for {
      _ <- putStr("Close connection request.")
      _ <- IO(getSqlConnection(connection).close())
    } yield ()
  }


  /**
   * This opens a connection of its own from the properties and closes it once the count is read or has failed.
   */
  def getNumberOfRows(properties: java.util.Map[String, String], query: Query, descriptionJson: ConnectorDescriptionJson): IO[Long] =
    for {
      connection <- openConnection(properties, descriptionJson)
      sqlConnection = getSqlConnection(connection)
      // guarantee closes the private connection whether the count succeeds, fails or is cancelled.
      numberOfRows <- JDBCLayer.getNumberOfRows(sqlConnection, query, descriptionJson).guarantee(closeConnection(connection))
    } yield numberOfRows

  def getDbList(connection: DatabaseConnection): IO[Seq[String]] = {
    for {
      _ <- putStr("Get available databases list request:")
      sqlConnection = getSqlConnection(connection)
      dbs <- JDBCLayer.getDbList(sqlConnection)
      _ <- Logging.putStrs(dbs)
    } yield dbs
  }

  def getAllTableSchema(connection: DatabaseConnection, databaseName: String,
                        tableParameters: Option[TableParametersGenerator] = None)
  : IO[Seq[TableSchema]] = {
    for {
      // With no generator supplied, the candidate parameters come from
      // SchemaUtil.getPossibleTableParameters.
      tables <- tableParameters match {
        case Some(p) => JDBCLayer.getTables(getSqlConnection(connection), databaseName, p)
        case None => JDBCLayer.getTables(getSqlConnection(connection), databaseName, SchemaUtil.getPossibleTableParameters)
      }
    } yield {
      // Each found table becomes a schema with an empty column list, and the results are sorted by
      // table name.
      val result =
        for (info <- tables)
          yield getTableSchemaWithoutColumns(info.databaseName, info.schemaName, info.tableName, info.tableType)
      result.sortBy(_.getTableName())
    }
  }

  def getTableSchema(connection: DatabaseConnection, schemaName: String, tableName: String, sql: String,
                     columnsParameters: Option[ColumnsParameters] = None)
  : IO[TableSchema] = {
    IO {
      val schema: Seq[ColumnSchema] =
        // A non-null, non-empty sql takes precedence: columns are described from the query, and
        // the table metadata is not consulted.
        if (sql != null && sql != "")
          JDBCLayer.getColumnsSchemaBySql(getSqlConnection(connection), sql)
        else {
          val databaseName = getGenericJDBCConnection(connection).databaseName
          columnsParameters match {
            case Some(p) => JDBCLayer.getColumnsSchemaByTableMeta(getSqlConnection(connection), p)
            case None =>
              JDBCLayer.getColumnsSchemaByTableMeta(getSqlConnection(connection),
                SchemaUtil.getPossibleColumnsParameters(databaseName, schemaName, tableName))
          }
        }
      // The table type is always Table, even when the columns came from an SQL query.
      new TableSchema(
        getGenericJDBCConnection(connection).databaseName,
        schemaName,
        tableName,
        TableType.Table,
        schema,
        Optional.empty[java.util.List[String]],
        Optional.empty[java.util.Map[String, String]]
      )
    }
  }

  /**
   * This overload loads provider configs from ConfigPaths.driverConfigsPath and passes them to the
   * overload below.
   */
  def createDataReader(connection: DatabaseConnection, query: Query): IO[ConnectorDataReader] =
    Configuration.getProviderSpecificConfigs(ConfigPaths.driverConfigsPath).flatMap(configs =>
      createDataReader(connection, query, configs))

  def createDataReader(connection: DatabaseConnection, query: Query, providerSpecificConfigs: Seq[ProviderSpecificConfig]): IO[ConnectorDataReader] =
    for {
      _ <- putStr("Create data reader request:")
      // Three cases: a config matching the driver class is used directly; otherwise a query with
      // an SQL expression uses the default config; otherwise SQL is guessed and its generated
      // config is saved to a file before the reader is returned.
      maybeConfig = getCustomConfig(connection, providerSpecificConfigs)
      reader <- {
        if (maybeConfig.isDefined)
          DataReaderUtil.createDataReaderForConfig(connection, query, maybeConfig.getOrElse(ConfigBuilder.getDefaultConfig)).map(_._2)
        else {
          if (query.getSqlExpression().isPresent)
            DataReaderUtil.createDataReaderForConfig(connection, query, ConfigBuilder.getDefaultConfig).map(_._2)
          else for {
            configReaderPair <- DataReaderUtil.guessSQL(connection, query)
            _ <- putStr("Saving generated configuration into a file")
            _ <- saveCustomConfig(configReaderPair._1)
          } yield configReaderPair._2
        }
      }
    } yield reader

  private def getCustomConfig(connection: DatabaseConnection, providerSpecificConfigs: Seq[ProviderSpecificConfig]): Option[ProviderSpecificConfig] = {
    val driverClassName = getGenericJDBCConnection(connection).driverClassName
    // The first config whose driver class name equals the connection's wins, and None is returned
    // when none match.
    providerSpecificConfigs.find(_.driverClassName == driverClassName)
  }

  def getTableSchemaWithoutColumns(databaseName: String, schemaName: String,  tableName: String, tableType: TableType):
  TableSchema =
    new TableSchema(
      databaseName,
      schemaName,
      tableName,
      tableType,
      Nil,
      Optional.empty[java.util.List[String]],
      Optional.empty[java.util.Map[String, String]])

  def getDetails(connection: DatabaseConnection): IO[Map[String, String]] =
    // Try turns any exception while reading the connection state into an empty details map instead
    // of a failed IO.
    Try(getGenericJDBCConnection(connection).driverLocation) match {
      case Success(driverLocation) =>
        DriverLoading.getDriverClassesNames(new File(driverLocation)).map(classesNames =>
          Map("classes" -> toJsonArray(classesNames)))
      case Failure(_) =>
        IO(Map())
    }

  def getGenericJDBCConnection(connection: DatabaseConnection) =
    connection.getState[GenericJDBCConnection]().get()

  def getSqlConnection(connection: DatabaseConnection): java.sql.Connection =
    getGenericJDBCConnection(connection).sqlConnection

  /**
   * Values are quoted but not escaped, so Seq("a", "b") yields ["a","b"] and an empty Seq yields
   * [].
   */
  def toJsonArray(values: Seq[String]) =
    "[" + values.map("\"" + _ + "\"").mkString(",") + "]"

  /**
   * This implicit conversion lets Java Optional values, such as jdbcDriversPath() in
   * openConnection, use Scala Option methods like getOrElse.
   */
  implicit def toOption[T](opt: Optional[T]): Option[T] = if (opt.isPresent) Some(opt.get()) else None
}
