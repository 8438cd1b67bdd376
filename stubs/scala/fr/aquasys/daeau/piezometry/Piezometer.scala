// Stand-in for the maker's piezometry library: the codes of the piezometers (table piezometres).
package fr.aquasys.daeau.piezometry

import anorm.SqlParser._
import anorm._
import javax.inject.Inject
import play.api.db.Database

package model {
  case class PiezometerCode(id: Double, code: String)
}

package itf {
  import model.PiezometerCode

  class PiezometerDaeau @Inject()(database: Database) {
    def getAllCodes(): Seq[PiezometerCode] = database.withConnection { implicit c =>
      SQL"SELECT codepiezometre, codebss FROM piezometres".as((double(1) ~ str(2)).map(flatten).*).map((PiezometerCode.apply _).tupled)
    }
  }
}
