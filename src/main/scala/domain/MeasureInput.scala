package domain

import ai.x.play.json.Jsonx
import fr.aquasys.daeau.job.model.GenericData
import org.joda.time.DateTime
import play.api.libs.json.Format
import play.api.libs.json.JodaReads._
import play.api.libs.json.JodaWrites._

/** One measure of a station as the data services give it (SYNOP, Zenleza, Banque Hydro). */
case class MeasureInput(date: DateTime, value: Option[Double]) {
  def toGenericData(dataType: Int): GenericData = GenericData(date, date, value, dataType)
}

object MeasureInput {
  implicit val format: Format[MeasureInput] = Jsonx.formatCaseClass[MeasureInput]
}
