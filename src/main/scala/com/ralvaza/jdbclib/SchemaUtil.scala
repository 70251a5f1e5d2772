package com.ralvaza.jdbclib

object SchemaUtil {
  // The arguments of one DatabaseMetaData look-up; null matches any.
  case class MetadataLookup(catalog: String, schemaPattern: String, tableNamePattern: String)

  type TableParametersGenerator = String => Seq[MetadataLookup]
  type ColumnsParameters = Seq[MetadataLookup]

  // Drivers differ on whether a database is a catalog or a schema: each is tried in turn, and the
  // first look-up that finds rows wins.
  def getPossibleTableParameters(databaseName: String): Seq[MetadataLookup] =
    Seq(MetadataLookup(databaseName, null, "%"), MetadataLookup(null, databaseName, "%"))

  def getPossibleColumnsParameters(databaseName: String, schemaName: String, tableName: String): ColumnsParameters =
    Seq(MetadataLookup(databaseName, schemaName, tableName), MetadataLookup(null, schemaName, tableName))
}
