/*
 * Defines a tap-water installation with its monitoring points, plus JSON support: a full format
 * for the record and a reader that unwraps an envelope into licence, installation and optional
 * field names.
 */
package tap.domain

import play.api.libs.json._
import play.api.libs.functional.syntax._
import ai.x.play.json.Jsonx

case class TapWaterInstallation(
    departmentCode: String,
    code: String,
    name: String,
    `type`: String,
    nature: String,
    codeBRGM: Option[String],
    codeBSS: Option[String],
    points: Seq[TapWaterMonitoringPoint]
)

object TapWaterInstallation {
  /**
   * Despite the name, this is a two-way Format, and the envelope reader below uses it to parse
   * "data".
   */
  implicit val writes: Format[TapWaterInstallation] = Jsonx.formatCaseClass[TapWaterInstallation]

  // Envelope: licence, the installation under "data" and an optional list of fields
  implicit val reads: Reads[(String, TapWaterInstallation, Option[Seq[String]])] = (
    (JsPath \ "licence").read[String] and
      (JsPath \ "data").read[TapWaterInstallation] and
      (JsPath \ "fields").readNullable[Seq[String]]
  ).tupled
}
