// Stand-in for the maker's station library: a station's altimetry systems and landmarks, as read back by ades.dao.rpc.StationDao.
package fr.aquasys.daeau.station.links

import ai.x.play.json.Jsonx
import org.joda.time.DateTime
import play.api.libs.json.Format
import play.api.libs.json.JodaReads._
import play.api.libs.json.JodaWrites._

package altimetrySystem {
  case class AltimetrySystem(stationId: Int, natureCode: Option[Int], startDate: Option[DateTime], endDate: Option[DateTime],
                             altitude: Option[Double], altimetrySystem: Option[Int], productionMode: Option[Int], comment: Option[String])

  object AltimetrySystem { implicit val format: Format[AltimetrySystem] = Jsonx.formatCaseClass[AltimetrySystem] }
}

package landmark {
  case class Landmark(stationId: Int, startDate: Option[DateTime], endDate: Option[DateTime], height: Option[Double],
                      natureCode: Option[Int], comment: Option[String], altimetrySystemNature: Option[Int], altimetrySystemDate: Option[DateTime])

  object Landmark { implicit val format: Format[Landmark] = Jsonx.formatCaseClass[Landmark] }
}
