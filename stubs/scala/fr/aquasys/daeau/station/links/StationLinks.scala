// Stand-in for the maker's station library: the DAOs of a station's landmarks, altimetry systems (models in
// AltimetryAndLandmark.scala) and usages (tables station_landmarks, station_altimetry_systems, station_usages), and the
// replacing of a station's links.
package fr.aquasys.daeau.station.links

import java.sql.Connection

import anorm.JodaParameterMetaData._
import anorm._
import org.joda.time.DateTime

object StationLinks {
  /** Replaces the station's rows of the table by the rows given, each as its column values. */
  def replace(table: String, stationType: String, stationId: Int, rows: Seq[Seq[NamedParameter]])(implicit c: Connection): Unit = {
    SQL(s"DELETE FROM $table WHERE station_type = {stationType} AND station_id = {stationId}")
      .on("stationType" -> stationType, "stationId" -> stationId).executeUpdate()
    rows.map(Seq[NamedParameter]("station_type" -> stationType, "station_id" -> stationId) ++ _).foreach(row =>
      SQL(s"INSERT INTO $table (${row.map(_.name).mkString(", ")}) VALUES (${row.map("{" + _.name + "}").mkString(", ")})")
        .on(row: _*).executeUpdate())
  }
}

package landmark {
  class StationLandmarkDao {
    def setLandmarksWC(stationType: String, stationId: Int, landmarks: Seq[Landmark])(implicit c: Connection): Unit =
      StationLinks.replace("station_landmarks", stationType, stationId, landmarks.map(l => Seq[NamedParameter](
        "start_date" -> l.startDate, "end_date" -> l.endDate, "height" -> l.height, "comment" -> l.comment)))
  }
}

package altimetrySystem {
  class StationAltimetrySystemDao {
    def setAltimetrySystemsWC(stationType: String, stationId: Int, systems: Seq[AltimetrySystem])(implicit c: Connection): Unit =
      StationLinks.replace("station_altimetry_systems", stationType, stationId, systems.map(a => Seq[NamedParameter](
        "start_date" -> a.startDate, "end_date" -> a.endDate, "altitude" -> a.altitude, "comment" -> a.comment)))
  }
}

package usages {
  case class Usage(idStation: Int, startDate: Option[DateTime], endDate: Option[DateTime], usage: Option[Int],
                   comment: Option[String])

  class StationUsageDao {
    def setUsagesWC(stationType: String, stationId: Int, usages: Seq[Usage])(implicit c: Connection): Unit =
      StationLinks.replace("station_usages", stationType, stationId, usages.map(u => Seq[NamedParameter](
        "start_date" -> u.startDate, "end_date" -> u.endDate, "usage" -> u.usage)))
  }
}
