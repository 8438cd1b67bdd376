package domain

import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/** A job parameter that names one station by its code (Zenleza, Hydro). */
case class StationParameter(station: String)

object StationParameter {
  implicit val format: Format[StationParameter] = Jsonx.formatCaseClass[StationParameter]
}
