// Stand-in for the maker's station library: the links between stations and networks (table station_networks).
package fr.aquasys.daeau.station.links.network

import java.sql.Connection

import anorm.SqlParser._
import anorm._
import javax.inject.Inject
import play.api.db.Database

case class StationNetwork(idStation: Int, idNetwork: Int)

class StationNetworkDao @Inject()(database: Database) {
  /** The links of the stations of this type to this network. */
  def getStations(stationType: String, networkId: Int): Seq[StationNetwork] = database.withConnection { implicit c =>
    SQL"SELECT id_station, id_network FROM station_networks WHERE station_type = $stationType AND id_network = $networkId"
      .as((int(1) ~ int(2)).map(flatten).*).map((StationNetwork.apply _).tupled)
  }

  /** Replaces the station's links. */
  def setNetworksWC(stationType: String, stationId: Int, links: Seq[StationNetwork])(implicit c: Connection): Unit = {
    SQL"DELETE FROM station_networks WHERE station_type = $stationType AND id_station = $stationId".executeUpdate()
    links.foreach(l => SQL"""INSERT INTO station_networks (station_type, id_station, id_network)
          VALUES ($stationType, $stationId, ${l.idNetwork})""".executeUpdate())
  }
}
