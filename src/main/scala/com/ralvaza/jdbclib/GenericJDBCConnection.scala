package com.ralvaza.jdbclib

// The state that a DatabaseConnection holds for this connector.
case class GenericJDBCConnection(sqlConnection: java.sql.Connection, connectionString: String,
                                 driverLocation: String, driverClassName: String, databaseName: String)
