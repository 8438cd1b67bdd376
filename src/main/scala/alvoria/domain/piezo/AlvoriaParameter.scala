package alvoria.domain.piezo

import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/** One station of a piezometry job, and the series to fetch for it. */
case class AlvoriaParameter(station: String, chronic: Option[Boolean], chronic_tr: Option[Boolean])

object AlvoriaParameter {
  implicit val format: Format[AlvoriaParameter] = Jsonx.formatCaseClass[AlvoriaParameter]
}
