// Stand-in for the maker's referential library: the analysed fractions (table fractions).
package fr.aquasys.daeau.referentials.fraction

import java.sql.Connection

import anorm.SqlParser._
import anorm.JodaParameterMetaData._
import anorm._
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

package object model {
  type Fraction = FractionInput
}

package model {
  case class FractionInput(code: String, name: Option[String], support: Option[String], creationDate: Option[DateTime],
                           updateDate: Option[DateTime], importInProgress: Option[String] = None,
                           importDate: Option[Long] = None)
}

package itf {
  import model._

  class FractionDao @Inject()(database: Database) {
    def get(code: String): Option[Fraction] = database.withConnection { implicit c =>
      SQL"SELECT * FROM fractions WHERE code = $code".as((str("code") ~ SqlParser.get[Option[String]]("nom") ~
        SqlParser.get[Option[String]]("support") ~ SqlParser.get[Option[DateTime]]("datemaj") ~ SqlParser.get[Option[String]]("importencours") ~
        SqlParser.get[Option[Long]]("jobexecutionid")).map { case code ~ name ~ support ~ update ~ inProgress ~ job =>
        FractionInput(code, name, support, None, update, inProgress, job)
      }.singleOpt)
    }

    def updateWithConnection(f: Fraction)(implicit c: Connection): Int =
      SQL"""UPDATE fractions SET nom = ${f.name}, support = ${f.support}, datemaj = ${f.updateDate},
            importencours = ${f.importInProgress}, jobexecutionid = ${f.importDate} WHERE code = ${f.code}""".executeUpdate()

    def createWC(f: FractionInput)(implicit c: Connection): Int =
      SQL"""INSERT INTO fractions (code, nom, support, datemaj, importencours, jobexecutionid)
            VALUES (${f.code}, ${f.name}, ${f.support}, ${f.updateDate}, ${f.importInProgress}, ${f.importDate})""".executeUpdate()
  }
}
