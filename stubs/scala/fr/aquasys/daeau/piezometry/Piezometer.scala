// Stand-in for the maker's piezometry library: the piezometers' codes (table piezometers) and the
// date of their last raw measure (table mesures_piezometrie, through quavoTro's QuavoTroDao).
package fr.aquasys.daeau.piezometry

import anorm.SqlParser._
import anorm._
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database
import quavoTro.anorms.AnormQuavoTroDao.PIEZOMETRY
import quavoTro.itf.QuavoTroDao

package model {
  case class Piezometer(id: Int, code: String)

  case class PiezometerCode(id: Int, code: String)

  case class PiezometerSituation(id: Int, lastMeasureDate: Option[DateTime])
}

package itf {
  import model._

  class PiezometerDaeau @Inject()(database: Database) {
    def getAllCodes(): Seq[PiezometerCode] = codes("code")

    /** The other (old or new) BSS code of each piezometer that has one. */
    def getAllOldOrNewBssCodes(): Seq[PiezometerCode] = codes("bss_code")

    private def codes(column: String): Seq[PiezometerCode] = database.withConnection { implicit c =>
      SQL"SELECT id, #$column FROM piezometers WHERE #$column IS NOT NULL ORDER BY id"
        .as((int(1) ~ str(2)).map(flatten).*).map((PiezometerCode.apply _).tupled)
    }
  }

  /** The situation of each piezometer: here only the date of its last raw measure (type -1), whatever the date and days given. */
  class PiezometerSituationDao @Inject()(quavoTroDao: QuavoTroDao) {
    def getPiezometerRawMeasuresSituation(piezometers: Seq[Piezometer], date: DateTime, days: Int, excluded: Seq[Int]): Seq[PiezometerSituation] =
      piezometers.map(p => PiezometerSituation(p.id, quavoTroDao.getLastDateByStation(PIEZOMETRY, -1, p.id)))
  }
}
