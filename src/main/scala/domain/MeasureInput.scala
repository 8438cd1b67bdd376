package domain

import fr.aquasys.daeau.job.model.GenericData
import org.joda.time.DateTime
import play.api.libs.json.JodaReads._
import play.api.libs.json.{Json, Reads}

/** One measure of a station as the data services give it (SYNOP, Zenleza, Banque Hydro). */
case class MeasureInput(date: DateTime, value: Option[Double]) {
  def toGenericData(dataType: Int): GenericData = GenericData(date, date, value, dataType)
}

object MeasureInput {
  implicit val reads: Reads[MeasureInput] = Json.reads[MeasureInput]
}
