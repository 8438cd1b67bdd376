// Stand-in for the maker's utilities: string helpers.
package fr.aquasys.utils

object StringUtil {
  /** None for a blank string, else the string. */
  def toStringOpt(value: String): Option[String] = Option(value).filter(_.trim.nonEmpty)
}
