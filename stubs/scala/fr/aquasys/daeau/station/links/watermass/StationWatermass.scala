// Stand-in for the maker's station library: the link between a station and a water mass (table station_watermasses).
package fr.aquasys.daeau.station.links.watermass

import java.sql.Connection

import anorm.JodaParameterMetaData._
import anorm._
import org.joda.time.DateTime

case class StationWatermass(stationId: Double, watermassCode: String, field3: Option[String],
                            startDate: Option[DateTime], endDate: Option[DateTime])

class StationWatermassDao {
  /** Replaces the station's water masses (the table holds the quality stations' links). */
  def setWatermassesWC(stationType: String, stationId: Int, links: Seq[StationWatermass])(implicit c: Connection): Unit = {
    SQL"DELETE FROM station_watermasses WHERE codequalitometre = $stationId".executeUpdate()
    links.foreach(l => SQL"""INSERT INTO station_watermasses (codequalitometre, codemassedeau, datedebut, datefin)
          VALUES ($stationId, ${l.watermassCode}, ${l.startDate}, ${l.endDate})""".executeUpdate())
  }
}
