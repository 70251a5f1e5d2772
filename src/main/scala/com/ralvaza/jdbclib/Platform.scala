/*
 * Resolves an application data folder from the os.name prefix.
 */
package com.ralvaza.jdbclib

import java.nio.file.Paths

object Platform {
  def getProgramDataPath: java.nio.file.Path = {
    val osName = System.getProperty("os.name").toLowerCase
    if (osName.startsWith("win")) {
      // Windows uses the machine-wide ProgramData environment variable rather than a folder under
      // the user's home.
      Paths.get(System.getenv("ProgramData"))
    } else if (osName.startsWith("linux")) {
      Paths.get(System.getProperty("user.home"), ".local", "share")
    } else if (osName.startsWith("mac")) {
      Paths.get(System.getProperty("user.home"), "Library", "Application Support")
    } else {
      // Unrecognised systems get an empty relative path, so the folder resolves against the
      // working directory.
      Paths.get("")
    }
  }

  def getJVMContainerProgramData: java.nio.file.Path = {
    // On Linux: ~/.local/share/Ralvaza/DataConnectors/JVMContainer.
    Paths.get(getProgramDataPath.toString, "Ralvaza", "DataConnectors", "JVMContainer")
  }
}
