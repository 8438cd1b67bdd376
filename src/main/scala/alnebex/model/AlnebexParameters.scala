/*
 * Holds optional settings parsed from JSON: an implicit Reads maps each of fifteen JSON keys onto
 * the case-class field of the same name, reading every one as optional.
 */
package alnebex.model

import play.api.libs.functional.syntax._
import play.api.libs.json.Reads._
import play.api.libs.json._

/**
 * The Some(false) defaults apply only when the constructor is called directly and those arguments
 * are left out.
 */
case class AlnebexParameters(
  directory: Option[String],
  filter: Option[String],
  rename: Option[Boolean],
  sampler: Option[Int],
  producer: Option[Int],
  labo: Option[Int],
  support: Option[Int],
  fraction: Option[Int],
  status: Option[Int],
  qualification: Option[Int],
  campaignId: Option[Double],
  histoPurge: Option[Boolean] = Some(false),
  create: Option[Boolean] = Some(false),
  validation: Option[Boolean] = Some(false),
  withPoint: Option[Boolean] = Some(false)
)

/**
  * JSON mappings
  *
  */
object AlnebexParameters {
  /**
   * readNullable gives None for a missing or null key, and a value of the wrong type fails the
   * whole read with a JsError; since apply receives all fifteen values, an absent "create" becomes
   * None, not Some(false).
   */
  implicit val jsonReads: Reads[AlnebexParameters] = (
    (JsPath \ "directory").readNullable[String] and
      (JsPath \ "filter").readNullable[String] and
      (JsPath \ "rename").readNullable[Boolean] and
      (JsPath \ "sampler").readNullable[Int] and
      (JsPath \ "producer").readNullable[Int] and
      (JsPath \ "labo").readNullable[Int] and
      (JsPath \ "support").readNullable[Int] and
      (JsPath \ "fraction").readNullable[Int] and
      (JsPath \ "status").readNullable[Int] and
      (JsPath \ "qualification").readNullable[Int] and
      (JsPath \ "campaignId").readNullable[Double] and
      (JsPath \ "histoPurge").readNullable[Boolean] and
      (JsPath \ "create").readNullable[Boolean] and
      (JsPath \ "validation").readNullable[Boolean] and
      (JsPath \ "withPoint").readNullable[Boolean]
    )(AlnebexParameters.apply _)
}
