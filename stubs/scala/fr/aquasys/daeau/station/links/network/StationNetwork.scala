// Stand-in for the maker's station library: the networks that each station belongs to (table station_networks).
package fr.aquasys.daeau.station.links.network

import java.sql.Connection

import anorm.JodaParameterMetaData._
import anorm.SqlParser._
import anorm._
import fr.aquasys.daeau.station.links.StationLinks
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

case class StationNetwork(idStation: Int, idNetwork: Int, startDate: Option[DateTime], endDate: Option[DateTime])

class StationNetworkDao @Inject()(database: Database) {
  /** The stations of this type in the network. */
  def getStations(stationType: String, networkId: Int): Seq[StationNetwork] = database.withConnection { implicit c =>
    SQL"""SELECT station_id, network_id, start_date, end_date FROM station_networks
          WHERE station_type = $stationType AND network_id = $networkId""".as((int(1) ~ int(2) ~
      get[Option[DateTime]](3) ~ get[Option[DateTime]](4)).map { case s ~ n ~ start ~ end => StationNetwork(s, n, start, end) }.*)
  }

  def setNetworksWC(stationType: String, stationId: Int, links: Seq[StationNetwork])(implicit c: Connection): Unit =
    StationLinks.replace("station_networks", stationType, stationId, links.map(l => Seq[NamedParameter](
      "network_id" -> l.idNetwork, "start_date" -> l.startDate, "end_date" -> l.endDate)))
}
