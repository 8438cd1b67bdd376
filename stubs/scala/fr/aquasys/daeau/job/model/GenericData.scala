// Stand-in for the maker's job library: one measure of a time series.
package fr.aquasys.daeau.job.model

import org.joda.time.DateTime
import play.api.libs.json.JodaWrites._
import play.api.libs.json.{Json, Writes}

case class GenericData(datetime: DateTime,
                       datetimeRequested: DateTime,
                       value: Option[Double],
                       depth: Int,
                       status: Option[Int] = None,
                       qualification: Option[Int] = None,
                       obtainingMode: Option[Int] = None,
                       producer: Option[Int] = None,
                       continuity: Option[Int] = None)

object GenericData {
  implicit val writes: Writes[GenericData] = Json.writes[GenericData]
}
