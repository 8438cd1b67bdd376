/*
 * Decodes a JSON object into RsdeParameters, with every key optional; the companion's implicit
 * Reads maps keys to constructor arguments by position.
 */
package rsde.model

import play.api.libs.json.Reads
import play.api.libs.json.JsPath
import play.api.libs.functional.syntax._

object RsdeParameters {
  /**
   * A missing or null key yields None, but a value of the wrong type fails the whole read.
   */
  implicit val jsonReads: Reads[RsdeParameters] = (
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
		  (JsPath \ "histoPurge").readNullable[Boolean] 
		)(RsdeParameters.apply _)
}

/**
 * The histoPurge default applies only to direct construction; the Reads passes every argument, so
 * a missing key gives None.
 */
case class RsdeParameters(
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
    histoPurge: Option[Boolean] = Some(false))
