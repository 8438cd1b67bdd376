/*
 * Holds a qualitometer point record, of which only the qualitometer code is required, and converts
 * it to and from JSON with Play JSON. Reads and writes use the same key for each field, in field
 * order, and dates go through the Joda formats imported here.
 */
package ades.model.siq

import org.joda.time.DateTime
import play.api.libs.json._
import play.api.libs.json.Reads._
import play.api.libs.json.JodaReads._
import play.api.libs.json.JodaWrites._
import play.api.libs.functional.syntax._

case class QualitometerPointInput(
  codequalitometre : Double,
  codepoint : Option[Double] = None,
  startDepth: Option[Double] = None,
  endDepth: Option[Double] = None,
  start: Option[DateTime] = None,
  end: Option[DateTime] = None,
  comment: Option[String] = None

)


object QualitometerPointInput {

 /**
  * A missing or null optional key becomes None, while a missing or non-numeric codequalitometre
  * makes the whole read fail.
  */
 implicit val reads : Reads[QualitometerPointInput] = (
  (__ \ "codequalitometre").read[Double] and
  (__ \ "codepoint").readNullable[Double] and
  (__ \ "startDepth").readNullable[Double] and
  (__ \ "endDepth").readNullable[Double] and 
  (__ \ "start").readNullable[DateTime] and
  (__ \ "end").readNullable[DateTime] and
  (__ \ "comment").readNullable[String]
)(QualitometerPointInput.apply _)

 /**
  * Fields that are None are left out of the output object rather than written as null.
  */
 implicit val writes : Writes[QualitometerPointInput] = (
  (__ \ "codequalitometre").write[Double] and
  (__ \ "codepoint").writeNullable[Double] and
  (__ \ "startDepth").writeNullable[Double] and
  (__ \ "endDepth").writeNullable[Double] and 
  (__ \ "start").writeNullable[DateTime] and
  (__ \ "end").writeNullable[DateTime] and
  (__ \ "comment").writeNullable[String]
)(unlift(QualitometerPointInput.unapply))
}
