package com.ralvaza.jdbclib

import com.ralvaza.connectors.Query
import com.ralvaza.jdbclib.Configuration.QuerySettings

object SQLQueryBuilder {
  // The query's own SQL is used as given; else its table is selected in the settings' dialect.
  def build(query: Query, databaseName: String, querySettings: QuerySettings): String =
    query.getSqlExpression().orElseGet { () =>
      val quote = querySettings.identifierQuote
      val names = (if (querySettings.qualifyWithDatabase) List(databaseName) else Nil) :+ query.schemaName :+ query.tableName
      "SELECT * FROM " + names.filter(name => name != null && name.nonEmpty).map(quote + _ + quote).mkString(".")
    }
}
