/*
 * Decodes JSON into a StationInput with optional qualitometer and piezometer ids, where each
 * missing or null field gives None.
 */
package ades.model.siq

import play.api.libs.json._
import play.api.libs.json.Reads._
import play.api.libs.functional.syntax._

case class StationInput(
  qualitometer: Option[Int],
  piezometer: Option[Int]
)
object StationInput{
  implicit val reads: Reads[StationInput] = (
      (JsPath \ "qualitometer").readNullable[Int] and
      (JsPath \ "piezometer").readNullable[Int])(StationInput.apply _)

}
