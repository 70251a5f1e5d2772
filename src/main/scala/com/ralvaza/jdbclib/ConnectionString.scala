package com.ralvaza.jdbclib

object ConnectionString {
  def getConnectionString(properties: java.util.Map[String, String]): String =
    properties.getOrDefault("connectionString", "")

  // Hides password values (password=..., pwd=...) for the log.
  def mangleConnectionString(connectionString: String): String =
    connectionString.replaceAll("(?i)(password|pwd)=[^;&]*", "$1=***")
}
