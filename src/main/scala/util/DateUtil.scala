/*
 * Shared Joda-Time formatters plus a lenient parser that picks a day-first or year-first pattern
 * from the shape of the input. It also converts an optional DateTime to java.util.Date.
 */
package util

import java.util.Date

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

object DateUtil {

  val fullFormater: DateTimeFormatter = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm")
  val dateFormater: DateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd")
  val hourFormater: DateTimeFormatter = DateTimeFormat.forPattern("HH:mm:ss")
  val lorvonorDatehourFormater: DateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")
  val dateFormater2: DateTimeFormatter = DateTimeFormat.forPattern("dd/MM/yyyy")
  val fullDateFormat: DateTimeFormatter = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss")
  val BEGIN_DATE_1940: DateTime = DateTime.parse("01/01/1940 00:00", fullFormater)
  val localDateFormater: DateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm")
  val dtf: DateTimeFormatter = DateTimeFormat.forPattern("dd/MM/yyyy")
  val dtfMid: DateTimeFormatter = DateTimeFormat.forPattern("dd/MM/yyyyHH:mm")
  val dtfFull: DateTimeFormatter = DateTimeFormat.forPattern("dd/MM/yyyyHH:mm:ss")
  val dtfInv: DateTimeFormatter = DateTimeFormat.forPattern("yyyy/MM/dd")
  val dtfInvMid: DateTimeFormatter = DateTimeFormat.forPattern("yyyy/MM/ddHH:mm")
  val dtfInvFull: DateTimeFormatter = DateTimeFormat.forPattern("yyyy/MM/ddHH:mm:ss")

  def parseWithDTF(date: String): DateTime = {
    // Removing spaces and turning "-" into "/" lets both "2020-01-05 10:30" and "05/01/2020 10:30"
    // reach the compact slash patterns below.
    val dt = date.replace(" ", "").replace("-", "/")
    // A slash within the first four characters means the day comes first. For example, "05/01/2020
    // 10:30:00" becomes "05/01/202010:30:00", which has 18 characters and goes to dtfFull.
    if (dt.take(4).contains("/")) {
      // By length, 15 means minutes and 18 means seconds. Any other length falls to the date-only
      // pattern, and a mismatch makes Joda throw.
      if (dt.length == 15) {
        dtfMid.parseDateTime(dt)
      } else if (dt.length == 18) {
        dtfFull.parseDateTime(dt)
      } else {
        dtf.parseDateTime(dt)
      }
    } else {
      if (dt.length == 15) {
        dtfInvMid.parseDateTime(dt)
      } else if (dt.length == 18) {
        dtfInvFull.parseDateTime(dt)
      } else {
        dtfInv.parseDateTime(dt)
      }
    }
  }

  /**
   * None stays None.
   */
  def getDate(date: Option[DateTime]): Option[Date] = {
    date match {
      case Some(d) => Some(d.toDate)
      case None => None
    }
  }
}
