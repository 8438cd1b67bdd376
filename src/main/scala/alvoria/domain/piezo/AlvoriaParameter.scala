package alvoria.domain.piezo

import play.api.libs.json.{Json, Reads}

/** One station of a piezometry job, and the series to fetch for it. */
case class AlvoriaParameter(station: String, chronic: Option[Boolean], chronic_tr: Option[Boolean])

object AlvoriaParameter {
  implicit val reads: Reads[AlvoriaParameter] = Json.reads[AlvoriaParameter]
}
