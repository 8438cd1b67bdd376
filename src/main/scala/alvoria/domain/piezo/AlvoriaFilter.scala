package alvoria.domain.piezo

import play.api.libs.json.{Format, Json}

/** integrationMode is one of constant.ImportMode. */
case class AlvoriaFilter(integrationMode: Option[String] = None)

object AlvoriaFilter {
  implicit val format: Format[AlvoriaFilter] = Json.format[AlvoriaFilter]
}
