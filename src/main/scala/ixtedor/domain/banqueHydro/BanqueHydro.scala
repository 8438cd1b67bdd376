package ixtedor.domain.banqueHydro

import play.api.libs.json.{Json, Reads}

/** The Banque Hydro station, thresholds and events, read by Aqua6boIxtedorDao and read no further. */
case class BHStation(code: String)

case class BHThreshold(code: String)

case class BHEvent(code: String)

object BHStation {
  implicit val reads: Reads[BHStation] = Json.reads[BHStation]
}

object BHThreshold {
  implicit val reads: Reads[BHThreshold] = Json.reads[BHThreshold]
}

object BHEvent {
  implicit val reads: Reads[BHEvent] = Json.reads[BHEvent]
}
