package ixtedor.domain.alvoriaSite

import play.api.libs.json.{Json, Reads}

/** The hydrometric stations of a site, from the alvoria referential. */
case class AlvoriaHydroResult(count: Int, data: Seq[AlvoriaHydroStation])

case class AlvoriaHydroStation(code_station: String)

object AlvoriaHydroStation {
  implicit val reads: Reads[AlvoriaHydroStation] = Json.reads[AlvoriaHydroStation]
}

object AlvoriaHydroResult {
  implicit val reads: Reads[AlvoriaHydroResult] = Json.reads[AlvoriaHydroResult]
}
