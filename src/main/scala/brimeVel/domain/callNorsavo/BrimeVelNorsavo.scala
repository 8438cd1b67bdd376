/*
 * Reads a surface-water station from JSON and converts it into a Qualitometer. The companion's
 * reader finds the station inside the first feature of a web-service response, and toQualitometer
 * then adds an id and a job execution id.
 */
package brimeVel.domain.callNorsavo

import ai.x.play.json.Jsonx
import fr.aquasys.daeau.quality.model.Qualitometer
import org.joda.time.format.DateTimeFormat
import play.api.libs.json._

case class BrimeVelNorsavo(
  CdStationMesureEauxSurface: String,
  LbStationMesureEauxSurface: Option[String],
  DateCreationStationMesureEauxSurface: Option[String],
  FinaliteStationMesureEauxSurface: Option[String],
  LocPreciseStationMesureEauxSurface: Option[String],
  AltitudePointCaracteritisque: Option[String],
  CdCommune: Option[String],
  CoordXStationMesureEauxSurface: Option[String],
  CoordYStationMesureEauxSurface: Option[String],
  ProjStationMesureEauxSurface: Option[String]
) {
  /**
   * The creation date and the coordinate, projection and altitude strings are parsed. Absent
   * options stay None, but one malformed value, such as "12,5" or a date not shaped like
   * 2020-03-15, throws and fails the whole conversion.
   */
  def toQualitometer(id: Double, jobExecutionId: Long): Qualitometer = {
    val dtf = DateTimeFormat.forPattern("YYYY-MM-dd")
    Qualitometer(id,
      CdStationMesureEauxSurface, LbStationMesureEauxSurface, None,
      DateCreationStationMesureEauxSurface.map(d =>  dtf.parseDateTime(d)), None,
      CoordXStationMesureEauxSurface.map(_.toDouble), CoordYStationMesureEauxSurface.map(_.toDouble),
      ProjStationMesureEauxSurface.map(_.toDouble),
      AltitudePointCaracteritisque.map(_.toDouble), None, CdCommune,
      None, None, None, None,
      FinaliteStationMesureEauxSurface, Some(1.0), None, LocPreciseStationMesureEauxSurface,
      None, None, codeSystemeRef = Some("1"), stationType = None, jobExecutionId = Some(jobExecutionId.toInt))
  }
}

object BrimeVelNorsavo {
  /**
   * JSON keys must match these field names exactly, and readsWS reuses this format.
   */
  implicit val format: Format[BrimeVelNorsavo] = Jsonx.formatCaseClass[BrimeVelNorsavo]

  // The web service wraps the station in features(0).properties
  val readsWS: Reads[BrimeVelNorsavo] = ((JsPath \ "features")(0) \ "properties").read[BrimeVelNorsavo]
}
