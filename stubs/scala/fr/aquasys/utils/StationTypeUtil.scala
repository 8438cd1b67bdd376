// Stand-in for the maker's utilities: the station types that the station links are stored under.
package fr.aquasys.utils

object StationTypeUtil {
  val QUALITY = "quality"
}
