/*
 * Names the file, under the platform's program-data folder, that guessed driver dialects are saved
 * to.
 */
package com.ralvaza.jdbclib

import java.nio.file.Path

object ConfigPaths {
  def driverConfigsPath: Path = Platform.getJVMContainerProgramData.resolve("GenericJDBC").resolve("driverConfigs.tsv")
}
