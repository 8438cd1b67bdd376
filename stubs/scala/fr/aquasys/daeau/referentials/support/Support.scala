// Stand-in for the maker's referential library: the supports (table supports; a fraction's support is in fractions).
package fr.aquasys.daeau.referentials.support

import java.sql.Connection

import anorm.SqlParser._
import anorm.JodaParameterMetaData._
import anorm._
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

package domain {
  case class Support(code: String, qualityCode: Option[String], codeAn: Option[String],
                     exportValidatedData: Option[String], updateDate: Option[DateTime], exportRawData: Option[String],
                     exportRefData: Option[String], editable: Option[String], status: Option[String],
                     idJobExec: Option[Long])

  case class SupportInput(code: String, name: Option[String], field3: Option[String], creationDate: Option[DateTime],
                          updateDate: Option[DateTime], field6: Option[String], field7: Option[String],
                          field8: Option[String], status: Option[String], idJobExec: Option[Long] = None)
}

package itf {
  import domain._

  class SupportDao @Inject()(database: Database) {
    def get(code: String): Option[Support] = database.withConnection { implicit c =>
      SQL"SELECT * FROM supports WHERE code = $code".as((str("code") ~ SqlParser.get[Option[DateTime]]("datemaj") ~
        SqlParser.get[Option[String]]("statut") ~ SqlParser.get[Option[Long]]("jobexecutionid")).map {
        case code ~ update ~ status ~ job => Support(code, None, None, None, update, None, None, None, status, job)
      }.singleOpt)
    }

    def updateWithConnection(s: Support)(implicit c: Connection): Int =
      SQL"""UPDATE supports SET datemaj = ${s.updateDate}, statut = ${s.status}, jobexecutionid = ${s.idJobExec}
            WHERE code = ${s.code}""".executeUpdate()

    def createWC(s: SupportInput)(implicit c: Connection): Int =
      SQL"""INSERT INTO supports (code, nom, datemaj, statut, jobexecutionid)
            VALUES (${s.code}, ${s.name}, ${s.updateDate}, ${s.status}, ${s.idJobExec})""".executeUpdate()

    /** Fraction code -> code of its support. */
    def getFractionSupportMap(): Map[String, String] = database.withConnection { implicit c =>
      SQL"SELECT code, support FROM fractions WHERE support IS NOT NULL".as((str(1) ~ str(2)).map(flatten).*).toMap
    }
  }
}
