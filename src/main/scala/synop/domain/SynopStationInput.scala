package synop.domain

import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/** A rain gauge as the SYNOP and Zenleza services describe it (zenleza.domain.ZenlezaStationInput). */
case class SynopStationInput(code: String,
                             name: Option[String] = None,
                             xCoordinate: Option[Double] = None,
                             yCoordinate: Option[Double] = None,
                             altitude: Option[Double] = None)

object SynopStationInput {
  implicit val format: Format[SynopStationInput] = Jsonx.formatCaseClass[SynopStationInput]
}
