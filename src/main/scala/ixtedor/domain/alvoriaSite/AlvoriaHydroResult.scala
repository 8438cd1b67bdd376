package ixtedor.domain.alvoriaSite

import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/** The hydrometric stations of a site, from the alvoria referential. */
case class AlvoriaHydroResult(count: Int, data: Seq[AlvoriaHydroStation])

case class AlvoriaHydroStation(code_station: String)

object AlvoriaHydroStation {
  implicit val format: Format[AlvoriaHydroStation] = Jsonx.formatCaseClass[AlvoriaHydroStation]
}

object AlvoriaHydroResult {
  implicit val format: Format[AlvoriaHydroResult] = Jsonx.formatCaseClass[AlvoriaHydroResult]
}
