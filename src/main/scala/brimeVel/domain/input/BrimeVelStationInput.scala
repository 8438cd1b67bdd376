/*
 * Holds one monitoring-station record parsed from JSON and maps it to a Qualitometer. Only
 * stationCode is required. The Joda imports let the DateTime fields be read and written.
 */
package brimeVel.domain.input

import ai.x.play.json.Jsonx
import fr.aquasys.daeau.quality.model.Qualitometer
import org.joda.time.DateTime
import play.api.libs.json.Format
import play.api.libs.json.JodaReads._
import play.api.libs.json.JodaWrites._

import scala.util.Try

case class BrimeVelStationInput(
   stationCode: String,
   stationName: Option[String] = None,
   xCoordinate: Option[Double] = None,
   yCoordinate: Option[Double] = None,
   cityCode: Option[String] = None,
   cityName: Option[String] = None,
   departmentCode: Option[String] = None,
   departmentName: Option[String] = None,
   regionCode: Option[String] = None,
   regionName: Option[String] = None,
   waterStreamCode: Option[String] = None,
   waterStreamName: Option[String] = None,
   waterMassCode: Option[String] = None,
   waterMassEuCode: Option[String] = None,
   waterMassName: Option[String] = None,
   underBasinEuCode: Option[String] = None,
   underBasinName: Option[String] = None,
   basinCode: Option[String] = None,
   basinEuCode: Option[String] = None,
   basinName: Option[String] = None,
   hydroEntityType: Option[Double] = None,
   creationDate: Option[DateTime] = None,
   stopDate: Option[DateTime] = None,
   updateStationDate: Option[DateTime] = None,
   finality: Option[String] = None,
   nature: Option[String] = None,
   location: Option[String] = None
 ) {
  /**
   * A numeric nature such as "12" becomes Some(12.0), and a non-numeric one becomes None rather
   * than throwing. A missing typQualito falls back to Some(1). The Long job id is narrowed with
   * toInt, which keeps only its low 32 bits.
   */
  def toQualitometer(id: Double, jobExecutionId: Option[Long], bassinId: Option[Double],
                     typQualito: Option[Double]): Qualitometer =
     // the first 23 arguments are given by position, the remaining ones by name
     Qualitometer(
       id, stationCode, stationName,
       Try{ nature.map(_.toDouble) }.toOption.flatten,
       creationDate, stopDate,
       xCoordinate, yCoordinate,
       Some(31), None, None, cityCode, None,
       None, None, None, finality,
       if(typQualito.isDefined) typQualito else Some(1),
       None, None, None, None, location,
       bassinId = bassinId, despoCode = Some("1"), dateMaj = updateStationDate,
       jobExecution = jobExecutionId.map(_.toInt)
     )
 }

object BrimeVelStationInput {
  /**
   * Jsonx builds the format because the case class has 28 fields, beyond the 22 that Play's macro
   * handles. Despite its name, this Format serves both reading and writing.
   */
  implicit val writes: Format[BrimeVelStationInput] = Jsonx.formatCaseClass[BrimeVelStationInput]
}
