/*
 * Holds an observation's two optional Joda timestamps and its source, read and written as JSON
 * through a Jsonx-generated Format that uses Play's Joda readers and writers.
 */
package ixtedor.domain

import ai.x.play.json.Jsonx
import org.joda.time.DateTime
import play.api.libs.json.Format
import play.api.libs.json.JodaReads._
import play.api.libs.json.JodaWrites._

case class IxtedorObservationInput(date: Option[DateTime], measureDate: Option[DateTime], source: Option[String])

object IxtedorObservationInput {
  implicit val format: Format[IxtedorObservationInput] = Jsonx.formatCaseClass[IxtedorObservationInput]
}
