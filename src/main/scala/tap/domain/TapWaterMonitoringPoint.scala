package tap.domain

import ai.x.play.json.Jsonx
import city.model.A6BO_City
import fr.aquasys.daeau.quality.model.Qualitometer
import org.joda.time.DateTime
import play.api.libs.json._
import play.api.libs.functional.syntax._

case class TapWaterMonitoringPoint(
    code: String,
    name: String,
    inseeCode: String,
    cityName: String,
    samplings: Seq[TapWaterSampling]
) {

  /**
   * Converts a tap water monitoring point to a DAEAU qualitometer
   *
   * @param id       id of the qualitometer to create
   * @param installation tap water installation associated to the monitoring point
   * @param city     the city where the qualitometer is located
   * @param typ      the type of the water resource (ESO, ESU, EMI, MER, DIS...)
   * @param jobExecutionId id of the job from which the qualitometer is imported
   *
   * @return        converted qualitometer
   */
  def toQualitometer(id: Double, installation: TapWaterInstallation, city: Option[A6BO_City], typ: Option[String])(implicit jobExecutionId: Long) : Qualitometer = {
    val (x, y, p) = coordinates(city) match {
      case Some((x, y, p)) => (Some(x), Some(y), Some(p))
      case None => (None, None, None)
    }

    // An unrecognised type maps to "8", like EMI, and a missing type gives "7", like DIS, so
    // typPoint is never None.
    val typPoint = typ.map({
      case "ESO" => "0"
      case "ESU" => "1"
      case "EMI" => "8"
      case "MER" => "4"
      case "DIS" => "7"
      case _ => "8"
    }).orElse(Some("7"))

    Qualitometer(id = id,
      code = code,
      name = Some(name),
      nature = None,
      creation = None,
      close = None,
      x = x,
      y = y,
      proj = p,
      altitude = None,
      comment = None,
      towns = Some(inseeCode),
      codeBss = installation.codeBSS,
      startDepth = None,
      endDepth = None,
      recommendDepth = None,
      finality = None,
    waterBodyNature = TapWaterMonitoringPoint.parseNature(installation.nature),
      waterSourceType = None,
      address = None,
      fieldMode = None,
      stateCode = None,
      typ = typPoint,
      watershed = None,
      lastUpdate = Some(DateTime.now()),
      jobExecutionId = Some(jobExecutionId.toInt))
  }

  /**
   * Update an existing qualitometer from this tap water monitoring point
   *
   * @param installation tap water installation associated to the monitoring point
   * @param qualitometer qualitometer to update
   *
   * @return           the updated qualitometer
   */
  def updateQualitometer(installation: TapWaterInstallation, qualitometer : Qualitometer, city: Option[A6BO_City], typ: Option[String])(implicit jobExecutionId: Long) : Qualitometer = {
    val (x, y, p) = coordinates(city) match {
      case Some(crd) => (Some(crd._1), Some(crd._2), Some(crd._3))
      case None => (None, None, None)
    }

    val typPoint = typ.map({
      case "ESO" => "0"
      case "ESU" => "1"
      case "EMI" => "8"
      case "MER" => "4"
      case "DIS" => "7"
      case _ => "8"
    }).orElse(Some("7"))

    // Existing descriptive fields are kept, but location, towns, codeBss, waterBodyNature, typ and
    // the job fields are always overwritten. If neither samplings nor city give coordinates, the
    // previous x, y and proj are cleared.
    Qualitometer(id = qualitometer.id,
      code = code,
      name = Some(name),
      nature = qualitometer.nature,
      creation = qualitometer.creation,
      close = qualitometer.close,
      x = x,
      y = y,
      proj = p,
      altitude = qualitometer.altitude,
      comment = qualitometer.comment,
      towns = Some(inseeCode),
      codeBss = installation.codeBSS,
      startDepth = qualitometer.startDepth,
      endDepth = qualitometer.endDepth,
      recommendDepth = qualitometer.recommendDepth,
      finality = qualitometer.finality,
      waterBodyNature = TapWaterMonitoringPoint.parseNature(installation.nature),
      waterSourceType = qualitometer.waterSourceType,
      address = qualitometer.address,
      fieldMode = qualitometer.fieldMode,
      stateCode = qualitometer.stateCode,
      watershed = qualitometer.watershed,
      typ = typPoint,
      lastUpdate = Some(DateTime.now()),
      jobExecutionId = Some(jobExecutionId.toInt))
  }

  /**
   * Returns the coordinates of the monitoring point as a triple (x, y, proj) where x, y are
   * coordinates in the given projection proj
   *
   * @param city the city of the monitoring point
   * @return     the coordinates as an optional triple
   */
  def coordinates(city: Option[A6BO_City]): Option[(Double, Double, Double)] = {
    val coords = samplings.flatMap(s => {
      (s.coord_x, s.coord_y) match {
        case (Some(x), Some(y)) => Some((x, y))
        case _ => None
      }
    })

    // Sampling coordinates are used only when every sampling that has both x and y agrees on
    // exactly one distinct pair. For example, (1,2),(1,2) gives (1,2,26.0), while (1,2),(3,4) or
    // no coordinates at all fall back to the city with projection 16.0. Without a city the result
    // is None.
    if (coords.distinct.length == 1) {
      Some((coords.head._1, coords.head._2, 26.0))
    } else {
      city.map(c => (c.xCoodinates, c.yCoodinates, 16.0))
    }

  }
}

object TapWaterMonitoringPoint {
  /**
   * The match is exact and case-sensitive, so any other value, including lowercase, gives None.
   */
  def parseNature(nature: String) : Option[Double] = {
    if (nature == "ESO") {
      Some(0.0)
    } else if (nature == "ESU") {
      Some(1.0)
    } else {
      None
    }
  }

  /**
   * Being a Format, this also supplies the Reads that the "data" field below relies on.
   */
  implicit val writes: Format[TapWaterMonitoringPoint] = Jsonx.formatCaseClass[TapWaterMonitoringPoint]

  /**
   * "licence" and "data" are required. "fields" gives None when missing or null.
   */
  implicit val reads: Reads[(String, TapWaterMonitoringPoint, Option[Seq[String]])] = (
    (JsPath \ "licence").read[String] and
      (JsPath \ "data").read[TapWaterMonitoringPoint] and
      (JsPath \ "fields").readNullable[Seq[String]]
    ).tupled

}
