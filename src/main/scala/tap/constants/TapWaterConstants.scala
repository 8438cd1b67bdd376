/*
 * Holds fixed settings for tap water sampling imports.
 */
package tap.constants

import org.joda.time.{DateTime, DateTimeZone}

object TapWaterConstants {
  val BEGIN_DATE = new DateTime(2016, 1, 1, 0, 0, DateTimeZone.forID("Europe/Paris"))
  /**
   * Ends with '?', so callers append query parameters directly.
   */
  val URL = sys.env.getOrElse("AQUA6BO_URL", "https://sync-api2.example") + "/data/tapWater/samplingsInBdd?"

  val CAP = "CAP"
  val TTP = "TTP"
  val UDI = "UDI"
  val STATION_TYPES = Seq(CAP, TTP, UDI)
}
