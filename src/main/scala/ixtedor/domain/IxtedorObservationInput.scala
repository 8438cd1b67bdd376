package ixtedor.domain

import org.joda.time.DateTime
import play.api.libs.json.JodaReads._
import play.api.libs.json.{Json, Reads}

case class IxtedorObservationInput(date: Option[DateTime], measureDate: Option[DateTime], source: Option[String])

object IxtedorObservationInput {
  implicit val reads: Reads[IxtedorObservationInput] = Json.reads[IxtedorObservationInput]
}
