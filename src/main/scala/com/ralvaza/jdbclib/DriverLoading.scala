/*
 * Finds JDBC driver JARs in a folder, reads which driver classes they declare, and loads one
 * through a new class loader so DriverManager can serve it. chooseDriverLocation and
 * chooseDefaultDriverClassName fill in empty requests: the location with the given default, the
 * class name with the first declared class. jars lists the .jar files sorted by name, so the class
 * scan and the class loader see them in the same order. loadAndRegisterDriver instantiates the
 * chosen class and registers it wrapped in DriverShim.
 */
package com.ralvaza.jdbclib

import java.io.{File, FileNotFoundException}
import java.net.URLClassLoader
import java.sql.{Driver, DriverManager}
import java.util.Properties
import java.util.jar.JarFile

import cats.effect.IO

import scala.io.Source

object DriverLoading {
  def chooseDriverLocation(requested: String, default: String): String =
    if (requested.isEmpty) default else requested

  // Driver classes that the folder's JARs declare in META-INF/services/java.sql.Driver.
  def getDriverClassesNames(folder: File): IO[Seq[String]] = IO {
    // Each JAR is opened and closed in turn, and a JAR without the services entry adds no names.
    jars(folder).flatMap { jar =>
      val file = new JarFile(jar)
      try Option(file.getEntry("META-INF/services/java.sql.Driver")).toList.flatMap(entry =>
        Source.fromInputStream(file.getInputStream(entry), "UTF-8").getLines.map(_.trim)
          .filter(line => line.nonEmpty && !line.startsWith("#")).toList)
      finally file.close()
    }
  }

  def chooseDefaultDriverClassName(requested: String, folder: File): IO[String] =
    // A requested class name is used without scanning the JARs; if no JAR declares a class, the
    // name is empty.
    if (requested.nonEmpty) IO.pure(requested)
    else getDriverClassesNames(folder).map(_.headOption.getOrElse(""))

  def loadAndRegisterDriver(location: String, className: String): IO[Unit] = IO {
    val folder = new File(location)
    // Checked first because jars gives an empty list for a missing folder, which would only
    // surface later as a class-loading error.
    if (!folder.isDirectory) throw new FileNotFoundException(location)
    // The parent is this library's loader, so classes that loader already sees are found there
    // first.
    val loader = new URLClassLoader(jars(folder).map(_.toURI.toURL).toArray, getClass.getClassLoader)
    // Passing true initialises the class and runs its static blocks; it needs an accessible
    // no-argument constructor, and a class that is no java.sql.Driver fails the cast.
    val driver = Class.forName(className, true, loader).getDeclaredConstructor().newInstance().asInstanceOf[Driver]
    DriverManager.registerDriver(new DriverShim(driver))
  }

  private def jars(folder: File): List[File] =
    // listFiles gives null for a missing folder or a non-directory, and Option turns that into no
    // JARs instead of an exception.
    Option(folder.listFiles).toList.flatten.filter(_.getName.endsWith(".jar")).sortBy(_.getName)

  // DriverManager only serves drivers whose class the caller's loader sees, so the loaded driver is
  // registered behind this class of ours.
  private class DriverShim(driver: Driver) extends Driver {
    def connect(url: String, info: Properties) = driver.connect(url, info)
    def acceptsURL(url: String) = driver.acceptsURL(url)
    def getPropertyInfo(url: String, info: Properties) = driver.getPropertyInfo(url, info)
    def getMajorVersion = driver.getMajorVersion
    def getMinorVersion = driver.getMinorVersion
    def jdbcCompliant = driver.jdbcCompliant
    def getParentLogger = driver.getParentLogger
  }
}
