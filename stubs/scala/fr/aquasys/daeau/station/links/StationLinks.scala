// Stand-in for the maker's station library: the landmarks, altimetry systems and usages of a station
// (tables station_landmarks, station_altimetry_systems, station_usages), and the replacing of a station's links.
package fr.aquasys.daeau.station.links

import java.sql.Connection

import anorm.JodaParameterMetaData._
import anorm._
import org.joda.time.DateTime
import play.api.libs.json.JodaReads._
import play.api.libs.json.JodaWrites._
import play.api.libs.json.{Format, Json}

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
  /** 8 fields, built positionally. */
  case class Landmark(idStation: Int, startDate: Option[DateTime], endDate: Option[DateTime], height: Option[Double],
                      nature: Option[Int], comment: Option[String], altimetrySystemNature: Option[Int],
                      altimetrySystemDate: Option[DateTime])

  object Landmark {
    implicit val format: Format[Landmark] = Json.format[Landmark]
  }

  class StationLandmarkDao {
    def setLandmarksWC(stationType: String, stationId: Int, landmarks: Seq[Landmark])(implicit c: Connection): Unit =
      StationLinks.replace("station_landmarks", stationType, stationId, landmarks.map(l => Seq[NamedParameter](
        "start_date" -> l.startDate, "end_date" -> l.endDate, "height" -> l.height, "comment" -> l.comment)))
  }
}

package altimetrySystem {
  /** 8 fields, built positionally. */
  case class AltimetrySystem(idStation: Int, nature: Option[Int], startDate: Option[DateTime], endDate: Option[DateTime],
                             altitude: Option[Double], altimetrySystem: Option[Int], productionMode: Option[Int],
                             comment: Option[String])

  object AltimetrySystem {
    implicit val format: Format[AltimetrySystem] = Json.format[AltimetrySystem]
  }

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
