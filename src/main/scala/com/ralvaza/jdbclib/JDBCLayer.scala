/*
 * Reads JDBC metadata and rows for the connector: database lists, tables, column schemas, row
 * counts and a row-by-row reader. Metadata methods take several MetadataLookup candidates, and
 * firstFound stops at the first candidate that yields rows. executeQuery and rows close the
 * statement or result set they use even when reading fails, while DataReader keeps its statement
 * open until close.
 */
package com.ralvaza.jdbclib

import java.sql.{Connection, ResultSet}
import java.util.Optional

import cats.effect.IO
import com.ralvaza.connectors._
import com.ralvaza.jdbclib.SchemaUtil.{ColumnsParameters, MetadataLookup, TableParametersGenerator}

import scala.collection.JavaConversions._

object JDBCLayer {
  case class TableInfo(databaseName: String, schemaName: String, tableName: String, tableType: TableType)

  def getDbList(connection: Connection): IO[Seq[String]] =
    IO(rows(connection.getMetaData.getCatalogs)(_.getString("TABLE_CAT")))

  // User tables and views: H2 lists its system catalog with ordinary types, so that schema is left out.
  def getTables(connection: Connection, databaseName: String, generator: TableParametersGenerator): IO[Seq[TableInfo]] =
    // Example: for database T the catalog look-up finds H2's tables; for PUBLIC it finds none, so
    // the schema look-up runs next.
    IO(firstFound(generator(databaseName)) { lookup =>
      rows(connection.getMetaData.getTables(lookup.catalog, lookup.schemaPattern, lookup.tableNamePattern,
        Array("TABLE", "BASE TABLE", "VIEW")))(row =>
        TableInfo(row.getString("TABLE_CAT"), row.getString("TABLE_SCHEM"), row.getString("TABLE_NAME"),
          if (row.getString("TABLE_TYPE") == "VIEW") TableType.View else TableType.Table))
        .filterNot(table => "INFORMATION_SCHEMA".equalsIgnoreCase(table.schemaName))
    })

  def getColumnsSchemaBySql(connection: Connection, sql: String): Seq[ColumnSchema] =
    executeQuery(connection, sql) { resultSet =>
      val meta = resultSet.getMetaData
      (1 to meta.getColumnCount).map(i => ColumnSchema(meta.getColumnLabel(i), meta.getColumnTypeName(i)))
    }

  def getColumnsSchemaByTableMeta(connection: Connection, columnsParameters: ColumnsParameters): Seq[ColumnSchema] =
    firstFound(columnsParameters) { lookup =>
      // The null column pattern asks for every column of the matched table.
      rows(connection.getMetaData.getColumns(lookup.catalog, lookup.schemaPattern, lookup.tableNamePattern, null))(row =>
        ColumnSchema(row.getString("COLUMN_NAME"), row.getString("TYPE_NAME")))
    }

  // Counts the rows of the query's SQL, or of its table in the default dialect.
  def getNumberOfRows(connection: Connection, query: Query, descriptionJson: ConnectorDescriptionJson): IO[Long] = IO {
    // The database name is empty and the default settings have no quote and no qualification, so a
    // table query becomes SELECT * FROM PUBLIC.PEOPLE, while a query with its own SQL is wrapped
    // unchanged.
    val sql = SQLQueryBuilder.build(query, "", ConfigBuilder.getDefaultConfig.querySettings)
    // COUNT(*) always yields one row, so head has a value; the derived table gets the alias
    // counted.
    executeQuery(connection, s"SELECT COUNT(*) FROM ($sql) counted")(rows(_)(_.getLong(1)).head)
  }

  // The constructor runs the SQL, so a failing SQL fails the attempt that builds the reader.
  class DataReader(connection: DatabaseConnection, sql: String) extends ConnectorDataReader {
    private val statement = GenericJDBCImplementation.getSqlConnection(connection).createStatement()
    private val resultSet = statement.executeQuery(sql)
    /**
     * Read once, so every row from readRow has the same number of values.
     */
    private val columnCount = resultSet.getMetaData.getColumnCount

    def readRow(): Optional[java.util.List[AnyRef]] =
      // Each call advances the cursor one row; values are the driver's own Java objects, with
      // columns numbered from 1.
      if (!resultSet.next()) Optional.empty()
      else Optional.of(seqAsJavaList((1 to columnCount).map(i => resultSet.getObject(i))))

    /**
     * Closing the statement also closes its result set, per JDBC; the connection stays open.
     */
    def close(): Unit = statement.close()
  }

  // The first look-up that finds rows wins.
  private def firstFound[A](lookups: Seq[MetadataLookup])(find: MetadataLookup => Seq[A]): Seq[A] =
    // toStream makes the search lazy: a look-up runs only when every earlier one found nothing,
    // and if all are empty the result is Nil.
    lookups.toStream.map(find).find(_.nonEmpty).getOrElse(Nil)

  private def executeQuery[A](connection: Connection, sql: String)(read: ResultSet => A): A = {
    val statement = connection.createStatement()
    // The statement closes once read returns, so read must finish with the result set inside the
    // call.
    try read(statement.executeQuery(sql)) finally statement.close()
  }

  private def rows[A](resultSet: ResultSet)(row: ResultSet => A): Seq[A] =
    // continually repeats the same cursor and takeWhile advances it; toList reads every row before
    // finally closes the result set, even if row throws.
    try Iterator.continually(resultSet).takeWhile(_.next()).map(row).toList finally resultSet.close()
}
