/*
 * JSON form of a job filter that holds only the optional import mode; a missing key reads as None.
 */
package alvoria.domain.piezo

import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/** integrationMode is one of constant.ImportMode. */
case class AlvoriaFilter(integrationMode: Option[String] = None)

object AlvoriaFilter {
  implicit val format: Format[AlvoriaFilter] = Jsonx.formatCaseClass[AlvoriaFilter]
}
