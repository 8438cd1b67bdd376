// Stand-in for the maker's installation, distribution-unit, production-unit and station-link
// libraries (tables installations, distribution_units, production_units, station_links).
package fr.aquasys.daeau

import anorm.SqlParser._
import anorm._
import javax.inject.Inject
import play.api.db.Database

package installation {
  package domain {
    /** An installation (41 fields, built positionally). */
    case class InstallationWithLinks(
      id: Option[Double], code: Option[String], name: Option[String], installationType: Option[Int],
      field5: Option[String], field6: Option[String], field7: Option[String], field8: Option[String],
      field9: Option[String], field10: Option[String], townCode: Option[String], field12: Option[String],
      field13: Option[String], field14: Option[String], field15: Option[String], field16: Option[String],
      field17: Option[String], field18: Option[String], field19: Option[String], field20: Option[String],
      field21: Option[String], field22: Option[String], field23: Option[String], field24: Option[String],
      field25: Option[String], field26: Option[String], field27: Option[String], jobExecutionId: Option[Int],
      field29: Option[String], field30: Option[String], field31: Option[String], field32: Option[String],
      field33: Option[String], field34: Option[String], field35: Option[String], field36: Option[String],
      field37: Option[String], field38: Option[String], field39: Option[String], field40: Option[String],
      field41: Option[String])
  }

  package itf {
    import domain.InstallationWithLinks

    class InstallationDao @Inject()(database: Database) {
      /** The id of the installation with this code. */
      def get(code: String): Option[Double] = database.withConnection { implicit c =>
        SQL"SELECT id FROM installations WHERE code = $code LIMIT 1".as(scalar[Double].singleOpt)
      }

      /** The new installation's id. */
      def insert(i: InstallationWithLinks): Option[Double] = database.withConnection { implicit c =>
        // In this stub only the code, name, type, town and job execution id reach the table; the
        // other fields of the installation are ignored.
        SQL"""INSERT INTO installations (code, nom, type_installation, commune, jobexecutionid)
              VALUES (${i.code}, ${i.name}, ${i.installationType}, ${i.townCode}, ${i.jobExecutionId}) RETURNING id"""
          .as(scalar[Double].singleOpt)
      }
    }
  }
}

/** The distribution and production units: a code and a name, in their own table. */
private[daeau] class UnitTable(database: Database, table: String) {
  def get(code: String): Option[Double] = database.withConnection { implicit c =>
    SQL(s"SELECT id FROM $table WHERE code = {code} LIMIT 1").on("code" -> code).as(scalar[Double].singleOpt)
  }

  def insert(code: Option[String], name: Option[String]): Option[Double] = database.withConnection { implicit c =>
    // This stub stores only a code and a name; the id and the other fields of either unit input
    // are ignored.
    SQL(s"INSERT INTO $table (code, nom) VALUES ({code}, {name}) RETURNING id").on("code" -> code, "name" -> name)
      .as(scalar[Double].singleOpt)
  }
}

package distribution_unit {
  package domain.input {
    /** A distribution unit (12 fields, built positionally). */
    case class DistributionUnitInput(
      id: Option[Double], code: String, name: Option[String], field4: Option[String], field5: Option[String],
      field6: Option[String], field7: Option[String], field8: Option[String], field9: Option[String],
      field10: Option[String], field11: Option[String], field12: Option[String])
  }

  package itf {
    import domain.input.DistributionUnitInput

    class DistributionUnitDao @Inject()(database: Database) {
      private val table = new UnitTable(database, "distribution_units")
      /** The id of the unit with this code. */
      def get(code: String): Option[Double] = table.get(code)
      /** The new unit's id. */
      def insert(u: DistributionUnitInput): Option[Double] = table.insert(Some(u.code), u.name)
    }
  }
}

package production_unit {
  package domain.input {
    /** A production unit (41 fields, built positionally). */
    case class ProductionUnitInput(
      id: Option[Double], code: Option[String], name: Option[String], field4: Option[String], field5: Option[String],
      field6: Option[String], field7: Option[String], field8: Option[String], field9: Option[String],
      field10: Option[String], field11: Option[String], field12: Option[String], field13: Option[String],
      field14: Option[String], field15: Option[String], field16: Option[String], field17: Option[String],
      field18: Option[String], field19: Option[String], field20: Option[String], field21: Option[String],
      field22: Option[String], field23: Option[String], field24: Option[String], field25: Option[String],
      field26: Option[String], field27: Option[String], field28: Option[String], field29: Option[String],
      field30: Option[String], field31: Option[String], field32: Option[String], field33: Option[String],
      field34: Option[String], field35: Option[String], field36: Option[String], field37: Option[String],
      field38: Option[String], field39: Option[String], field40: Option[String], field41: Option[String])
  }

  package itf {
    import domain.input.ProductionUnitInput

    class ProductionUnitDao @Inject()(database: Database) {
      private val table = new UnitTable(database, "production_units")
      /** The id of the unit with this code. */
      def get(code: String): Option[Double] = table.get(code)
      /** The new unit's id. */
      def insert(u: ProductionUnitInput): Option[Double] = table.insert(u.code, u.name)
    }
  }
}

package station.links.stationlink {
  /** A link from a station (installation, distribution or production unit) to a station of another type. */
  case class StationLink(code: String, stationType: Long, linkedCode: String, linkedType: Long, field5: Option[String])

  class StationLinkDao @Inject()(database: Database) {
    private val parser = (str("code") ~ long("station_type") ~ str("linked_code") ~ long("linked_type")).map {
      // This stub always sets field5 to None, and add ignores it as well.
      case code ~ stationType ~ linkedCode ~ linkedType => StationLink(code, stationType, linkedCode, linkedType, None)
    }

    /** The links of the station with this code and type. */
    def get(code: String, stationType: Long): Seq[StationLink] = database.withConnection { implicit c =>
      SQL"SELECT * FROM station_links WHERE code = $code AND station_type = $stationType".as(parser.*)
    }

    def add(l: StationLink): Int = database.withConnection { implicit c =>
      SQL"""INSERT INTO station_links (code, station_type, linked_code, linked_type)
            VALUES (${l.code}, ${l.stationType}, ${l.linkedCode}, ${l.linkedType})""".executeUpdate()
    }
  }
}
