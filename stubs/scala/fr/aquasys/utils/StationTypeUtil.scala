// Stand-in for the maker's utilities: the station types that station links are kept under.
package fr.aquasys.utils

object StationTypeUtil {
  val QUALITY = "quality"
}
