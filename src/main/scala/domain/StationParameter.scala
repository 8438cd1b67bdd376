package domain

import play.api.libs.json.{Json, Reads}

/** A job parameter that names one station by its code (Zenleza, Hydro). */
case class StationParameter(station: String)

object StationParameter {
  implicit val reads: Reads[StationParameter] = Json.reads[StationParameter]
}
