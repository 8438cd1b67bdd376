/*
 * Holds tap-water query criteria with default station types and integration options, plus a JSON
 * format for reading or writing them; dataIntegrations turns the integration options into three
 * booleans.
 */
package tap.controller

import ai.x.play.json.Jsonx
import constant.IntegrationType
import org.joda.time.DateTime
import play.api.libs.json.Format
import play.api.libs.json.JodaReads._
import play.api.libs.json.JodaWrites._
import tap.constants.TapWaterConstants

case class TapWaterFilter(codes: Option[Seq[String]] = None,
                          codesType: Option[String] = None,
                          stationTypes: Option[Seq[String]] = Some(TapWaterConstants.STATION_TYPES),
                          stationIntegration: Option[Boolean] = Some(true),
                          dataIntegration: Option[String] = Some(IntegrationType.DATA_INTEGRATION),
                          beginDate: Option[DateTime] = None,
                          endDate: Option[DateTime] = None,
                          producer: Option[Double] = None,
                          labo: Option[Double] = None,
                          fraction: Option[Double] = None) {
  /**
   * A None stationIntegration gives false, and a None dataIntegration makes the other two flags
   * false; with all defaults the first two flags are true.
   */
  def dataIntegrations: (Boolean, Boolean, Boolean) = (stationIntegration.getOrElse(false), dataIntegration.exists(_ == IntegrationType.DATA_INTEGRATION), dataIntegration.contains(IntegrationType.DATA_FULL_INTEGRATION))
}

object TapWaterFilter {
  /**
   * Dates use the imported Joda reads and writes.
   */
  implicit val format: Format[TapWaterFilter] = Jsonx.formatCaseClass[TapWaterFilter]
}
