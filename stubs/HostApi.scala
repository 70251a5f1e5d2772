// Stand-in for the data-connectors host's API (com.ralvaza.connectors), which no registry serves:
// only the members that the connector and ExampleHost call.
package com.ralvaza.connectors

import java.util.Optional

// A connection as the host holds it; the state is the connector's own.
class DatabaseConnection(state: AnyRef) {
  def getState[T](): Optional[T] = Optional.ofNullable(state.asInstanceOf[T])
}

case class ConnectorDescriptionJson(driversPath: String) {
  def jdbcDriversPath(): Optional[String] = Optional.ofNullable(driversPath)
}

// What to read: an SQL expression, or else a table.
case class Query(sqlExpression: String, schemaName: String, tableName: String) {
  def getSqlExpression(): Optional[String] = Optional.ofNullable(sqlExpression)
}

sealed trait TableType
object TableType {
  case object Table extends TableType
  case object View extends TableType
}

case class ColumnSchema(name: String, typeName: String)

case class TableSchema(databaseName: String, schemaName: String, tableName: String, tableType: TableType,
                       columns: java.util.List[ColumnSchema], keys: Optional[java.util.List[String]],
                       properties: Optional[java.util.Map[String, String]]) {
  def getTableName(): String = tableName
}

// What the host reads rows with.
trait ConnectorDataReader extends AutoCloseable {
  // The next row's values; empty after the last row.
  def readRow(): Optional[java.util.List[AnyRef]]
}
