/*
 * Decodes JSON into a Station, where a missing or null id gives None.
 */
package ades.model.siq

import play.api.libs.json._
import play.api.libs.json.Reads._
import play.api.libs.functional.syntax._

case class Station(
  id: Option[Long]
)
object Station{
  implicit val reads: Reads[Station] =
    (JsPath \ "id").readNullable[Long].map(Station.apply _)

}
