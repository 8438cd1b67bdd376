package synop.domain

import play.api.libs.json.{Json, Reads}

/** A rain gauge as the SYNOP and Zenleza services describe it (zenleza.domain.ZenlezaStationInput). */
case class SynopStationInput(code: String,
                             name: Option[String] = None,
                             xCoordinate: Option[Double] = None,
                             yCoordinate: Option[Double] = None,
                             altitude: Option[Double] = None)

object SynopStationInput {
  implicit val reads: Reads[SynopStationInput] = Json.reads[SynopStationInput]
}
