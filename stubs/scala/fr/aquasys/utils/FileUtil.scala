// Stand-in for the maker's file utilities: a path with its repeated slashes folded, in quotes, and
// a text file's lines.
package fr.aquasys.utils

object FileUtil {
  def toPath(path: String): String = "\"" + path.replaceAll("/+", "/") + "\""

  def readFileSource(path: String): scala.io.BufferedSource = scala.io.Source.fromFile(path, "UTF-8")
}
