/*
 * Holds one measurement record whose fields are all optional, plus a Play JSON Reads that builds
 * it from a JSON object; no Writes is defined.
 */
package model

import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json.Reads._
import play.api.libs.json._
import play.api.libs.json.JodaReads._

case class Measure(creationDate: Option[DateTime],
                   hour: Option[DateTime],
                   value: Option[Double],
                   code: Option[String],
                   id: Option[Int],
                   timeMax: Option[Long],
                   error: Option[Int],
                   dataType: Option[String])

object Measure {
  /**
   * readNullable turns a missing or null key into None rather than an error, but a present key of
   * the wrong type, such as a string under value, still fails the read.
   */
  implicit val jsonReads: Reads[Measure] = (
    (__ \ "creationDate").readNullable[DateTime] and
      (__ \ "hour").readNullable[DateTime] and
      (__ \ "value").readNullable[Double] and
      (__ \ "code").readNullable[String] and
      (__ \ "id").readNullable[Int] and
      (__ \ "timeMax").readNullable[Long] and
      (__ \ "error").readNullable[Int] and
      (__ \ "dataType").readNullable[String])(Measure.apply _)
}
