// Stand-in for the maker's utilities: date helpers.
package fr.aquasys.utils

import org.joda.time.DateTime

object DateUtil {
  val ordering: Ordering[DateTime] = Ordering.by[DateTime, Long](_.getMillis)

  /** The date with the time of day of the hour, or the date alone when there is no hour. */
  def getFullDate(date: Option[DateTime], hour: Option[DateTime]): Option[DateTime] =
    date.map(d => hour.map(h => d.withMillisOfDay(h.getMillisOfDay)).getOrElse(d))

  /** A SQL timestamp literal, quotes included. */
  def getPostgreDate(date: DateTime): String = s"'${date.toString("yyyy-MM-dd HH:mm:ss")}'"

  /** A date pattern as users write it (dd/MM/YYYY, DD/MM/YYYY) turned into a Joda pattern. */
  def correctDateFormat(format: String): String = format.replace("Y", "y").replace("D", "d")
}
