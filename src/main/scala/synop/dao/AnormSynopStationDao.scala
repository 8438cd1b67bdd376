/*
 * Stores and reads synop stations in the pluviometres table through Anorm, each method holding a
 * connection from the injected Play Database for one call only. Creation picks the next
 * codepluviometre and inserts the row, update matches on codepluviometre, and lookup matches on
 * the identifiant code; both writes stamp loginmaj and datemaj with the given user and the current
 * time.
 */
package synop.dao

import anorm.SqlParser._
import anorm._
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database
import synop.domain.SynopStationInput
import synop.model.Pluviometer

class AnormSynopStationDao @Inject()(implicit database: Database)
    extends SynopStationDao {
  override def createSynopStation(station: SynopStationInput,
                                  user: Option[String]): Int = {
    // On an empty table coalesce gives 0, so the first station gets 1; with a maximum of 41 the
    // new one gets 42.
    database.withConnection { implicit c =>
      // next station code is the current maximum plus one
      val id = SQL"select coalesce(max(codepluviometre),0) from pluviometres"
        .as(int("coalesce").single) + 1
      // A user of None is written as SQL null in loginmaj.
      SQL"""INSERT INTO pluviometres (
        codepluviometre,
        identifiant,
        nom,
        x,
        y,
        altitude,
        loginmaj,
        datemaj
      ) VALUES (
        $id,
        ${station.code},
        ${station.name},
        ${station.xCoordinate},
        ${station.yCoordinate},
        ${station.altitude},
        $user,
        ${DateTime.now.toDate}
      )
      """.executeUpdate()
      // Returns the new codepluviometre, not the inserted row count.
      id
    }
  }

  override def getSynopStation(code: String): Option[Pluviometer] =
    database.withConnection { implicit c =>
      // singleOpt gives None when no row has this identifiant and fails if several do.
      SQL"select * from pluviometres where identifiant=$code"
        .as(Pluviometer.parser.singleOpt)
    }

  override def updateSynopStation(id: Int,
                                  station: SynopStationInput,
                                  user: Option[String]): Int =
    database.withConnection { implicit c =>
      // Returns the number of rows changed, 0 when no row has this codepluviometre.
      SQL"""UPDATE pluviometres
        SET
          nom=${station.name},
          x=${station.xCoordinate},
          y=${station.yCoordinate},
          altitude=${station.altitude},
          identifiant=${station.code},
          loginmaj=$user,
          datemaj=${DateTime.now.toDate}
        WHERE codepluviometre=$id
      """.executeUpdate()
    }

}
