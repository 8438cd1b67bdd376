// Stand-in for the maker's referential library: the units of measure (table units).
package fr.aquasys.daeau.referentials.unit

import java.sql.Connection

import anorm.SqlParser._
import anorm.JodaParameterMetaData._
import anorm._
import javax.inject.Inject
import org.joda.time.DateTime

package object model {
  type UnitInput = model.Unit
  val UnitInput: model.Unit.type = model.Unit
}

package model {
  case class Unit(code: String, name: Option[String], symbol: Option[String], field4: Option[String],
                  creationDate: Option[DateTime], updateDate: Option[DateTime], field7: Option[String],
                  field8: Option[String], field9: Option[String], isValid: Option[String], field11: Option[String],
                  jobExecutionId: Option[Long])
}

package itf {
  class UnitDao @Inject()() {
    private val parser = (str("code") ~ SqlParser.get[Option[String]]("nom") ~ SqlParser.get[Option[String]]("symbole") ~
      SqlParser.get[Option[DateTime]]("datemaj") ~ SqlParser.get[Option[String]]("valide") ~ SqlParser.get[Option[Long]]("jobexecutionid")) map {
      case code ~ name ~ symbol ~ update ~ valid ~ job => model.Unit(code, name, symbol, None, None, update, None, None, None, valid, None, job)
    }

    def getUnitWC(code: String)(implicit c: Connection): Option[model.Unit] =
      SQL"SELECT * FROM units WHERE code = $code".as(parser.singleOpt)

    def updateWC(u: model.Unit)(implicit c: Connection): Int =
      SQL"""UPDATE units SET nom = ${u.name}, symbole = ${u.symbol}, datemaj = ${u.updateDate}, valide = ${u.isValid},
            jobexecutionid = ${u.jobExecutionId} WHERE code = ${u.code}""".executeUpdate()

    def createWC(u: model.UnitInput)(implicit c: Connection): Int =
      SQL"""INSERT INTO units (code, nom, symbole, datemaj, valide, jobexecutionid)
            VALUES (${u.code}, ${u.name}, ${u.symbol}, ${u.updateDate}, ${u.isValid}, ${u.jobExecutionId})""".executeUpdate()
  }
}
