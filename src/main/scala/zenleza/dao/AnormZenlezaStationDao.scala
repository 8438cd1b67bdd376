/*
 * Writes and reads stations in the pluviometres table, and looks up hydrometric entries in
 * stations_hydro, using Anorm SQL interpolation over Play's Database. Each method borrows its own
 * connection through withConnection, so calls share no state beyond the tables.
 */
package zenleza.dao

import anorm.SqlParser._
import anorm._
import javax.inject.Inject
import zenleza.domain.ZenlezaStationInput
import zenleza.model.{HydrometerZenleza, PluviometerZenleza}
import org.joda.time.DateTime
import play.api.db.Database

class AnormZenlezaStationDao @Inject()(implicit database: Database) extends ZenlezaStationDao {

  override def createZenlezaStation(station: ZenlezaStationInput, user:Option[String]): Int =
    database.withConnection {
      implicit c =>
        // the new station takes the next code after the highest existing one
        val id = SQL"select coalesce(max(codepluviometre),0) from pluviometres".as(int("coalesce").single) + 1

        // Country is always stored as 'IT'. The result is the new code.
        SQL"""INSERT INTO pluviometres (
        codepluviometre,
        identifiant,
        nom,
        x,
        y,
        altitude,
        loginmaj,
        datemaj,
        codepays
      ) VALUES (
        $id,
        ${station.code},
        ${station.name},
        ${station.xCoordinate},
        ${station.yCoordinate},
        ${station.altitude},
        $user,
        ${DateTime.now.toDate},
        'IT')
      RETURNING codepluviometre""".as(int("codepluviometre").single)
    }

  override def getZenlezaStation(code: String): Option[PluviometerZenleza] = {
    database.withConnection {
      implicit c => {
        // singleOpt gives None when no row has this identifiant, and Anorm fails if more than one
        // row matches.
        SQL"select * from pluviometres where identifiant=$code"
          .as(PluviometerZenleza.parser.singleOpt)
      }
    }
  }

  override def getZenlezaStationHydro(code: String): Option[HydrometerZenleza] = {
    database.withConnection {
      implicit c => {
        // Returns None when no row has this codehydro.
        SQL"select cast(codestation AS INTEGER), codehydro from stations_hydro where  codehydro=$code"
          .as(HydrometerZenleza.parser.singleOpt)
      }
    }
  }


  override def updateZenlezaStation(id: Int, station: ZenlezaStationInput, user:Option[String]): Int =
    database.withConnection {
      implicit c =>
        // The result counts the rows returned by RETURNING, so it is 0 when no station has code
        // id.
        SQL"""UPDATE pluviometres
      SET
        nom=${station.name},
        x=${station.xCoordinate},
        y=${station.yCoordinate},
        altitude=${station.altitude},
        identifiant=${station.code},
        loginmaj=$user,
        datemaj=${DateTime.now().toDate}
      WHERE codepluviometre=$id
      RETURNING codepluviometre""".as(int("codepluviometre").*).size
    }

}
