/*
 * Groups five optional integer results into one case class with a derived Play JSON format.
 */
package brimeVel.domain

import play.api.libs.json._

import ai.x.play.json.Jsonx

case class ResultCreate(update: Option[Int] = None, insert: Option[Int] = None, delete: Option[Int] = None, id: Option[Int] = None, error: Option[Int] = None)

object ResultCreate {

  /**
   * Jsonx derives a full Format, so this implicit handles both reading and writing.
   */
  implicit val writes = Jsonx.formatCaseClass[ResultCreate]

}
