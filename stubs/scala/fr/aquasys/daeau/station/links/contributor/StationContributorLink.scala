// Stand-in for the maker's station library: the contributors of a station and the internal reference
// each gives it (table station_contributors).
package fr.aquasys.daeau.station.links.contributor

import java.sql.Connection

import anorm.SqlParser._
import anorm._
import org.joda.time.DateTime

case class StationContributorLink(idStation: Long, idContributor: Option[Int], startDate: Option[DateTime],
                                  endDate: Option[DateTime], internalReference: Option[String], field6: Option[String],
                                  field7: Option[String])

class StationContributorDao {
  def getContributorLinksWC(stationType: String, stationId: Double)(implicit c: Connection): Seq[StationContributorLink] =
    SQL"SELECT internal_reference FROM station_contributors WHERE station_id = $stationId".as(get[Option[String]](1).*)
      .map(reference => StationContributorLink(stationId.toLong, None, None, None, reference, None, None))

  /** Replaces the station's contributor links. */
  def setContributorLinksWC(stationType: String, stationId: Int, links: Seq[StationContributorLink])(implicit c: Connection): Unit = {
    SQL"DELETE FROM station_contributors WHERE station_id = $stationId".executeUpdate()
    links.foreach(l => SQL"INSERT INTO station_contributors (station_id, internal_reference) VALUES ($stationId, ${l.internalReference})"
      .executeUpdate())
  }
}
