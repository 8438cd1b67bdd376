/*
 * Holds optional directory, filter, rename and validation settings, read from JSON where every key
 * may be absent.
 */
package lorvonor.model

import play.api.libs.json.{JsPath, Reads}
import play.api.libs.functional.syntax._

case class LorvonorParameters (
  directory : Option[String],
  filter : Option[String],
  rename : Option[Boolean],
  validation : Option[Boolean] = Some(false)
)

object LorvonorParameters {
  /**
   * Absent keys read as None, so a missing validation key gives None, not the constructor default.
   */
  implicit val jsonReads: Reads[LorvonorParameters] = (
    (JsPath \ "directory").readNullable[String] and
      (JsPath \ "filter").readNullable[String] and
      (JsPath \ "rename").readNullable[Boolean] and
      (JsPath \ "validation").readNullable[Boolean]
    )(LorvonorParameters.apply _)
}
