// Stand-in for the maker's referential library: the analysis methods (table methods).
package fr.aquasys.daeau.referentials.methode

import java.sql.Connection

import anorm.SqlParser._
import anorm.JodaParameterMetaData._
import anorm._
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

package object model {
  type Method = MethodInput
}

package model {
  case class MethodInput(code: String, name: Option[String], field3: Option[String], creationDate: Option[DateTime],
                         date: Option[DateTime], status: Option[String] = None, jobExecId: Option[Long] = None)
}

package itf {
  import model._

  class MethodDao @Inject()(database: Database) {
    def get(code: String): Option[Method] = database.withConnection { implicit c =>
      SQL"SELECT * FROM methods WHERE code = $code".as((str("code") ~ SqlParser.get[Option[String]]("nom") ~
        SqlParser.get[Option[DateTime]]("datemaj") ~ SqlParser.get[Option[String]]("statut") ~ SqlParser.get[Option[Long]]("jobexecutionid")).map {
        case code ~ name ~ date ~ status ~ job => MethodInput(code, name, None, None, date, status, job)
      }.singleOpt)
    }

    def updateWithConnection(m: Method)(implicit c: Connection): Int =
      SQL"""UPDATE methods SET nom = ${m.name}, datemaj = ${m.date}, statut = ${m.status}, jobexecutionid = ${m.jobExecId}
            WHERE code = ${m.code}""".executeUpdate()

    def createWC(m: MethodInput)(implicit c: Connection): Int =
      SQL"""INSERT INTO methods (code, nom, datemaj, statut, jobexecutionid)
            VALUES (${m.code}, ${m.name}, ${m.date}, ${m.status}, ${m.jobExecId})""".executeUpdate()
  }
}
