package com.ralvaza.jdbclib

import com.ralvaza.connectors.Query
import com.ralvaza.jdbclib.Configuration.{ProviderSpecificConfig, QuerySettings}

object ConfigBuilder {
  // The dialects to guess, in order: each identifier quote, with and then without the database name.
  def generatePossibleConfigs(driverClassName: String, query: Query): List[ProviderSpecificConfig] =
    for (quote <- List("\"", "`", ""); qualify <- List(true, false))
      yield ProviderSpecificConfig(driverClassName, QuerySettings(quote, qualify))

  def getDefaultConfig: ProviderSpecificConfig = ProviderSpecificConfig("", QuerySettings("", qualifyWithDatabase = false))
}
