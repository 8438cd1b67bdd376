// Stand-in for the maker's referential library: the water-quality parameters (table analyses_parametres).
package fr.aquasys.daeau.referentials.parameter.itf

import java.sql.Connection

import anorm.SqlParser._
import anorm.JodaParameterMetaData._
import anorm._
import fr.aquasys.daeau.referentials.parameter.domain.{Parameter, ParameterInput}
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

class ParameterDao @Inject()(database: Database) {
  private val parser: RowParser[Parameter] = (str("code") ~ str("nom") ~ SqlParser.get[Option[DateTime]]("datecreation") ~
    SqlParser.get[Option[DateTime]]("datemaj") ~ SqlParser.get[Option[String]]("etat") ~ SqlParser.get[Option[String]]("codesiseau") ~
    SqlParser.get[Option[Long]]("jobexecutionid")) map { case code ~ name ~ creation ~ update ~ digitizing ~ codeSiseau ~ job =>
    Parameter(code, name, None, creation, update, digitizing = digitizing, codeSiseau = codeSiseau, idExecution = job)
  }

  def getWC(code: String)(implicit c: Connection): Option[Parameter] =
    SQL"SELECT * FROM analyses_parametres WHERE code = $code".as(parser.singleOpt)

  def updateWC(p: Parameter)(implicit c: Connection): Int =
    SQL"""UPDATE analyses_parametres SET nom = ${p.name}, datemaj = ${p.lastUpdate}, etat = ${p.digitizing},
          codesiseau = ${p.codeSiseau}, jobexecutionid = ${p.idExecution} WHERE code = ${p.code}""".executeUpdate()

  def createWC(p: ParameterInput)(implicit c: Connection): Int =
    SQL"""INSERT INTO analyses_parametres (code, nom, datecreation, datemaj, etat, codesiseau, jobexecutionid)
          VALUES (${p.code}, ${p.name}, ${p.creationDate}, ${p.lastUpdate}, ${p.digitizing}, ${p.codeSiseau},
          ${p.idExecution})""".executeUpdate()

  /** (code, rows inserted) */
  def create(p: ParameterInput): (String, Int) = database.withConnection(implicit c => (p.code, createWC(p)))

  /** The code of the parameter known under this code of the other referential. */
  def getCodeParametreBycodeSiseau(code: String): Option[String] = database.withConnection { implicit c =>
    SQL"SELECT code FROM analyses_parametres WHERE codesiseau = $code LIMIT 1".as(scalar[String].singleOpt)
  }

  /** The highest numeric parameter code, 0 when there is none. */
  def getMaxCodeParametre: Double = database.withConnection { implicit c =>
    SQL"SELECT coalesce(max(code::bigint), 0)::float8 FROM analyses_parametres WHERE code ~ '^[0-9]+$$'".as(scalar[Double].single)
  }
}
