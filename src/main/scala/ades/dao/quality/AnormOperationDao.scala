/*
 * Stores and maintains sampling operations in the qualitometres_points_operations table through
 * Anorm, and cleans up the linked prelevements rows and per-station analyses_ tables. insert first
 * asks findByDate for an operation starting in the same minute, and only if none exists does it
 * add a row whose operation code is computed inside the INSERT. Station codes pass through
 * tableSuffix before being spliced into analyses_ table names. The purge methods delete analyses
 * first, then samples, then operations; the date-bounded purges run in one transaction.
 * majInfoPrincipal copies the most frequent status, qualification, support and producer of a
 * sample's analyses onto its operation.
 */
package ades.dao.quality

import javax.inject.Inject

import ades.model.siq.Operation
import util.database.AbstractDao
import anorm._
import anorm.SqlParser._
import fr.aquasys.rabbitmq.util.LogUtil
import org.joda.time.DateTime
import play.api.db.Database

import scala.util.{Failure, Success, Try}

/**
 * Each method opens its own connection or transaction from the injected Database, so no state is
 * kept between calls.
 */
class AnormOperationDao @Inject()(database: Database, logUtil: LogUtil) extends OperationDao{

    /**
     * Returns None without writing when findByDate already finds a matching operation; otherwise
     * returns the codeoperation that the INSERT produced.
     */
    def insert(operation: Operation, jobExecutionId: Option[Long] ): Option[Double] = {
      findByDate(operation.start, operation.qualitometer,operation.point, operation.producer,operation.support) match {
        case Some(op) => None
        case _ => database.withConnection { implicit c =>
          // Optional Joda values are turned into java.util.Date for binding, and None binds as SQL
          // NULL.
          val hourStart = operation.hourStart match {
            case Some(hour) => Some(hour.toDate)
            case None => None
          }
          val end = operation.end match {
            case Some(d) => Some(d.toDate)
            case None => None
          }
          val hourEnd = operation.hourEnd match {
            case Some(hour) => Some(hour.toDate)
            case None => None
          }
          val maj = operation.maj match {
            case Some(d) => Some(d.toDate)
            case None => None
          }
          // The new codeoperation is the largest existing code for this qualitometer plus one, so
          // numbering is per qualitometer: with codes 1, 2 and 5 it gets 6, and with no rows
          // COALESCE gives 0 + 1 = 1. RETURNING hands the code back, and single fails if no row
          // comes back.
          SQL"""
                        INSERT INTO qualitometres_points_operations (
                            codequalitometre,
                            codeoperation,
                            datedebut,
                            heuredebut,
                            datefin,
                            heurefin,
                            commentaires,
                            codepoint,
                            codeproducteur,
                            codepreleveur,
                            supportbiologique,
                            qualification,
                            statut,
                            localisation,
                            codecampagne,
                            datemaj,
                            jobexecutionid,
                             codedeterminateur,
                             protocolebiologique,
                             contactpreleveur,
                             contactdeterminateur,
                             accreditation,
                             loginMaj
                        ) VALUES (
                            ${operation.qualitometer},
                            (SELECT COALESCE(MAX(codeoperation),0) + 1
                            FROM qualitometres_points_operations
                            WHERE codequalitometre=${operation.qualitometer}),
                            ${operation.start.toDate},
                            $hourStart,
                            $end,
                            $hourEnd,
                            ${operation.comment},
                            ${operation.point},
                            ${operation.producer},
                            ${operation.sampler},
                            ${operation.support},
                            ${operation.qualification},
                            ${operation.status},
                            ${operation.localization},
                            ${operation.campaign},
                            $maj,
                            ${operation.jobexecutionid},
                             ${operation.codedeterminateur},
                             ${operation.protocolebiologique},
                             ${operation.contactpreleveur},
                            ${operation.contactdeterminateur},
                            ${operation.accreditation},
                             ${operation.loginMaj}
                        )
                        RETURNING codeoperation
                    """.as(scalar[Option[Double]].single)
        }
      }}

    /**
     * Sets one column, named by field, on the row with the given codeoperation. Only Int, String,
     * Long, Double and DateTime values are handled, with DateTime bound as java.util.Date; any
     * other type throws a MatchError.
     */
    def update(field: String, value: Any, id: Double): Unit = {
      database.withConnection { implicit c =>
        val sql = AbstractDao.update("qualitometres_points_operations", List(field), "codeoperation")
        val v: ParameterValue = value match{
          case p : Int => p
          case p : String => p
          case p : Long => p
          case p : Double => p
          case p : DateTime => p.toDate
        }
        // The field value is bound under the field's own name, next to the codeoperation key.
        val parameters = Seq[NamedParameter](NamedParameter(field, v), 'codeoperation -> id)
        sql.on(parameters: _*).execute()
      }
    }

    /**
     * Compares start dates to the minute: a start of 2020-03-04 10:15:42 is formatted as
     * "2020-03-04 10:15" and matches any row whose datedebut falls in that minute. A row with a
     * null producer or support also matches. If producer is None, the equality binds NULL and is
     * never true, so only rows with a null producer match. The support filter is applied only when
     * support is defined.
     */
    def findByDate(start: DateTime, qualitometerId: Double, pointId: Option[Double], producer : Option[Double], support : Option[Double]): Option[Operation] = {
      database.withConnection { implicit c =>
        val date = start.toString("YYYY-MM-dd HH:mm")
        if (support.isDefined)
          SQL"""SELECT * FROM qualitometres_points_operations
                  WHERE codequalitometre=$qualitometerId
                  AND to_char(datedebut,'YYYY-MM-DD HH24:MI')=$date
                  AND ( codeproducteur=$producer or codeproducteur is null)
                  AND ( supportbiologique=$support or supportbiologique is null)
                  LIMIT 1""".as(Operation.parser.singleOpt)
        else
          SQL"""SELECT * FROM qualitometres_points_operations
                  WHERE codequalitometre=$qualitometerId
                  AND to_char(datedebut,'YYYY-MM-DD HH24:MI')=$date
                   AND ( codeproducteur=$producer or codeproducteur is null)
                  LIMIT 1""".as(Operation.parser.singleOpt)

      }
    }

  /**
   * Replaces each character that is not a Unicode letter, digit or underscore with "_". For
   * example, "0123-4X/5" becomes "0123_4X_5". The result is spliced into SQL as part of a table
   * name.
   */
  private def tableSuffix(code: String): String = code.replaceAll("[^\\p{L}\\p{N}_]", "_")

  /**
   * Takes the qualitometer id from the first row of the station's analyses_ table and returns that
   * qualitometer's operation with the latest datedebut. A missing table, an empty table or no
   * matching operation makes single or the query throw, and Try.toOption turns that into None.
   */
  def getLastOperation(stationCode: String): Option[Operation] = database.withConnection { implicit c =>
    val bssCode = tableSuffix(stationCode)
    Try(SQL(s"select * from qualitometres_points_operations where datedebut=(select max(datedebut) from qualitometres_points_operations where codequalitometre=(select codequalitometre from analyses_$bssCode limit 1)) and codequalitometre=(select codequalitometre from analyses_$bssCode limit 1) limit 1").
      as(Operation.parser.single)) toOption

  }

  /**
   * Deletes every row of the station's analyses_ table, then that qualitometer's samples and
   * operations. Each delete is wrapped in Try with its result dropped, so a failing step, such as
   * a missing analyses table, does not stop the later ones and raises no error.
   */
  override def purgeAll(stationCode: String, qualitometerId: Double):Unit = {
    database.withConnection { implicit c =>
      val code = tableSuffix(stationCode)
      Try(SQL"delete from analyses_#$code".execute())
      Try(SQL"delete from prelevements where codequalitometre=$qualitometerId".execute())
      Try(SQL"delete from qualitometres_points_operations where codequalitometre=$qualitometerId".execute())
    }
  }

  /**
   * Deletes operations starting at or after beginDate, together with their samples and analyses,
   * in one transaction.
   */
  override def purgeData(code: String, qualitometerId: Double, beginDate: org.joda.time.DateTime):Unit = {
    database.withTransaction { implicit c =>
      val suffix = tableSuffix(code)
      // Operation codes are read as Double, cut to Int and joined with commas, so codes 3.0 and
      // 4.0 become "3,4". This text is spliced raw into the IN lists through #$.
      val ops = SQL"select codeoperation from qualitometres_points_operations where codequalitometre=$qualitometerId and datedebut >= ${beginDate.toDate}".as(double("codeoperation").*).map(_.toInt).mkString(",");
      // When no operation matches, the string is empty and nothing is deleted, which also keeps
      // the IN lists from becoming empty.
      if (ops.nonEmpty){
        val samples = SQL"select numprelevement from prelevements where codequalitometre=$qualitometerId and codeoperation IN (#$ops)".as(double("numprelevement").*).map(_.toInt).mkString(",");
        if (samples.nonEmpty){
          // The analyses delete runs inside a savepoint. If it fails, for example because the
          // station has no analyses_ table, rolling back to the savepoint lets the transaction go
          // on and the sample and operation deletes still run.
          val save = c.setSavepoint();
          Try(SQL"delete from analyses_#$suffix where numprelevement IN (#$samples)".executeUpdate()) match {
            case Success(v) =>
              c.releaseSavepoint(save)
            case Failure(v) =>
              c.rollback(save)
          }
          // if analyses table isn't created, we don't do nothing
        }
        // Samples are deleted before their operations, and this runs even when the operations had
        // no samples.
        SQL"delete from prelevements where codequalitometre=$qualitometerId AND codeoperation IN (#$ops)".executeUpdate()
        SQL"delete from qualitometres_points_operations where codequalitometre=$qualitometerId and codeoperation IN (#$ops)".executeUpdate()
      }
    }
  }

  /**
   * Same as the one-date purgeData, but only operations with beginDate <= datedebut <= endDate are
   * selected, and both bounds are included.
   */
  override def purgeData(code: String, qualitometerId: Double, beginDate: org.joda.time.DateTime, endDate:org.joda.time.DateTime):Unit = {
    database.withTransaction { implicit c =>
      val suffix = tableSuffix(code)
      val ops = SQL"select codeoperation from qualitometres_points_operations where codequalitometre=$qualitometerId and datedebut >= ${beginDate.toDate} and datedebut <= ${endDate.toDate} ".as(double("codeoperation").*).map(_.toInt).mkString(",");
      if (ops.nonEmpty){
        val samples = SQL"select numprelevement from prelevements where codequalitometre=$qualitometerId and codeoperation IN (#$ops)".as(double("numprelevement").*).map(_.toInt).mkString(",");
        if (samples.nonEmpty) {
          val save = c.setSavepoint();
          Try(SQL"delete from analyses_#$suffix where numprelevement IN (#$samples)".executeUpdate()) match {
            case Success(v) =>
              c.releaseSavepoint(save)
            case Failure(v) =>
              c.rollback(save)
          }
          // if analyses table isn't created, we don't do nothing
        }
        SQL"delete from prelevements where codequalitometre=$qualitometerId AND codeoperation IN (#$ops)".executeUpdate()
        SQL"delete from qualitometres_points_operations where codequalitometre=$qualitometerId and codeoperation IN (#$ops)".executeUpdate()

      }
    }
  }

  /**
   * Finds the operation that owns sample numprelev, matching the station against
   * qualitometres.codebss without regard to case. It then sets four columns of that operation to
   * the value that occurs most often among the sample's analyses, one UPDATE per column. Ties
   * between equal counts are broken in whatever order the database returns. If the sample has no
   * analyses, the FROM subquery is empty and that UPDATE changes no rows.
   */
  override def majInfoPrincipal(stationCode:String, numprelev: Double): (Int, Int) = database.withConnection { implicit c =>
    val codebss = tableSuffix(stationCode)
    // The analyses table name uses the sanitised suffix, while the qualitometer lookup binds the
    // raw stationCode as a parameter.
    val statusRows = SQL"""
                UPDATE qualitometres_points_operations
                SET statut = cast( info.statutmesure  AS DOUBLE PRECISION)
                FROM     (
                    SELECT count(*) as nb, statutmesure
                    FROM analyses_#$codebss a
                    WHERE numprelevement = $numprelev
                    GROUP BY statutmesure
                    ORDER BY 1 desc
                    FETCH FIRST 1 ROWS ONLY
                 ) info
                WHERE
                   codequalitometre = (select codequalitometre from qualitometres q where upper(codebss) = upper($stationCode) )
                    and codeoperation  = (  select codeoperation  FROM prelevements WHERE numprelevement = $numprelev and  codequalitometre = (select codequalitometre from qualitometres q where upper(codebss) = upper($stationCode) ) FETCH FIRST 1 ROWS ONLY)
        """.executeUpdate()

    val qualificationRows = SQL"""
                UPDATE qualitometres_points_operations
                SET qualification = cast( info.codequalification  AS DOUBLE PRECISION)
                FROM     (
                    SELECT count(*) as nb, codequalification
                    FROM analyses_#$codebss a
                    WHERE numprelevement = $numprelev
                    GROUP BY codequalification
                    ORDER BY 1 desc
                    FETCH FIRST 1 ROWS ONLY
                 ) info
                WHERE
                   codequalitometre = (select codequalitometre from qualitometres q where upper(codebss) = upper($stationCode) )
                    and codeoperation  = (  select codeoperation  FROM prelevements WHERE numprelevement = $numprelev and  codequalitometre = (select codequalitometre from qualitometres q where upper(codebss) = upper($stationCode) )  FETCH FIRST 1 ROWS ONLY)
        """.executeUpdate()
    // Like the status update, but for the support column; its row count is not returned.
    SQL"""
                UPDATE qualitometres_points_operations
                SET supportbiologique = cast( info.codesupport  AS DOUBLE PRECISION)
                FROM     (
                    SELECT count(*) as nb, codesupport
                    FROM analyses_#$codebss a
                    WHERE numprelevement = $numprelev
                    GROUP BY codesupport
                    ORDER BY 1 desc
                    FETCH FIRST 1 ROWS ONLY
                 ) info
                WHERE
                   codequalitometre = (select codequalitometre from qualitometres q where upper(codebss) = upper($stationCode) )
                    and codeoperation  = (  select codeoperation  FROM prelevements WHERE numprelevement = $numprelev and  codequalitometre = (select codequalitometre from qualitometres q where upper(codebss) = upper($stationCode) ) FETCH FIRST 1 ROWS ONLY)
        """.executeUpdate()

    // The producer is copied without a cast, and its row count is also dropped.
    SQL"""
                UPDATE qualitometres_points_operations
                SET codeproducteur = info.codeproducteur
                FROM     (
                    SELECT count(*) as nb, codeproducteur
                    FROM analyses_#$codebss a
                    WHERE numprelevement = $numprelev
                    GROUP BY codeproducteur
                    ORDER BY 1 desc
                    FETCH FIRST 1 ROWS ONLY
                 ) info
                WHERE
                   codequalitometre = (select codequalitometre from qualitometres q where upper(codebss) = upper($stationCode) )
                    and codeoperation  = (  select codeoperation  FROM prelevements WHERE numprelevement = $numprelev and  codequalitometre = (select codequalitometre from qualitometres q where upper(codebss) = upper($stationCode) ) FETCH FIRST 1 ROWS ONLY)
        """.executeUpdate()
    (statusRows,qualificationRows)
  }

  /**
   * Returns the latest start date among the qualitometer's operations.
   */
  override def getLastDate(id : Double): Option[DateTime] = database.withConnection { implicit c =>
    SQL"SELECT max(datedebut) FROM qualitometres_points_operations WHERE codequalitometre = $id".as(scalar[DateTime].singleOpt)
  }

  /**
   * Returns every operation of the qualitometer, in no set order, because the query has no ORDER
   * BY.
   */
  override def getAllFor(id : Double): Seq[Operation] = database.withConnection { implicit c =>
    SQL"SELECT * FROM qualitometres_points_operations WHERE codequalitometre = $id".as(Operation.parser *)
  }
}
