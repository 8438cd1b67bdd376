/*
 * Turns text values into optional strings, numbers and dates, with the empty string meaning
 * absent.
 */
package util

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

object XMLUtil {
  def getStringOption(elem: String): Option[String] = if (elem=="") None else Some(elem)

  /**
   * Non-empty text that is not an integer, such as "1.5", throws NumberFormatException.
   */
  def getIntOption(elem: String): Option[Int] = if (elem=="") None else Some(elem.toInt)

  def getDoubleOption(elem: String): Option[Double] = if (elem=="") None else Some(elem.toDouble)

  def getDateOption(elem: String): Option[DateTime] = if (elem == "") None else Some(DateTimeFormat.forPattern("yyyy-MM-dddd").parseDateTime(elem))

}
