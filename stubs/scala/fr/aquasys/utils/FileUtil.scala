// Stand-in for the maker's file utilities: a path with its repeated slashes folded, in quotes.
package fr.aquasys.utils

object FileUtil {
  def toPath(path: String): String = "\"" + path.replaceAll("/+", "/") + "\""
}
