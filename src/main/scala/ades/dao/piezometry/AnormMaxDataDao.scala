/*
 * Stores piezometry measures in one table per BSS code, named with a "pz_" prefix and created on
 * demand. insert creates the table if needed, reads stored rows from the earliest new date up to
 * now, drops measures already present and batch-inserts the rest. delete removes every row from
 * the earliest given measure onward. getBetweenDate and getLastMeasure read rows back through the
 * MaxData parser, and valueExists runs on a connection the caller supplies.
 */
package ades.dao.piezometry

import java.sql.Connection

import scala.util.Try
import javax.inject.Inject
import org.joda.time.DateTime
import anorm.BatchSql
import anorm.NamedParameter
import anorm.NamedParameter.string
import anorm.SQL
import anorm.SqlStringInterpolation
import anorm.SqlParser.scalar
import play.api.db.Database
import ades.model.sies.MaxData.parser
import ades.model.sies.Measure
import ades.model.sies.MaxData
import util.SortDateTime
import util.database.AbstractDao

class AnormMaxDataDao @Inject()(implicit database: Database) extends MaxDataDao with SortDateTime {
  private def tableName(bssCode: String): String = {
    // The name is spliced into SQL text rather than bound, so only letters, digits, '_' and '$'
    // pass; anything else throws IllegalArgumentException. For example "ABC_1" yields "pz_ABC_1".
    require(bssCode.forall(ch => ch.isLetterOrDigit || ch == '_' || ch == '$'), s"Invalid BSS code: $bssCode")
    "pz_" + bssCode
  }
  override def insert(bss: String, rawData: Seq[Measure]): Unit = {
    if(rawData.nonEmpty) {
      this.createTableIfNotPresent(bss)
      database.withConnection { implicit c =>
        // Loads stored rows whose datecreation lies between the earliest new measure's date and
        // the current time.
        val lastData = getBetweenDate(bss, rawData.minBy(_.date).date, new DateTime())
        val insertData =
          // filter removes measures whose day and time of day are already stored. dropWhile then
          // strips only a leading run that matches lastData on exact date and hour.
          rawData.filter(!valueExists(bss, _)).dropWhile(
            p => lastData.exists(d => d.datec.isEqual(p.date) && d.hourc.isEqual(p.hour)))
        
        // Required because parameters.head would throw on an empty sequence.
        if(insertData.nonEmpty) {
          val parameters = insertData.map(element =>
              Seq[NamedParameter](
                "datecreation"      -> element.date.toDate,
                "heure"             -> element.hour.toDate,
                "valeur"            -> element.value,
                "continuite"        -> element.continuity,
                "modeobtention"     -> element.productionMode,
                "precision"         -> element.precision,
                "validite"          -> element.validity,
                "qualification"     -> element.qualification,
                "naturemesure"      -> element.nature)
            )
          // BatchSql takes the first parameter set on its own, so head is passed apart from tail.
          BatchSql(
            AbstractDao.getStringInsert(
              tableName(bss),
              List("datecreation","heure","valeur","continuite","modeobtention","precision","validite","qualification","naturemesure")),
            parameters.head, parameters.tail: _*
          ).execute()
        }
      }
    }
  }

  override def valueExists(bssCode: String, measure: Measure)(implicit c: Connection): Boolean =
    // The casts compare only the calendar day of datecreation and only the time of day of heure.
    // The table name goes in raw through #$, while the measure values are bound.
    SQL"Select count(*) FROM #${tableName(bssCode)} WHERE datecreation::date=${measure.date.toDate}::date AND heure::time=${measure.hour.toDate}::time".as(
        scalar[Long].single
      ) >= 1

  override def delete(bssCode: String, measures: Seq[Measure]): Unit = {
    this.createTableIfNotPresent(bssCode)
    database.withConnection { implicit c =>
      // Throws on an empty sequence. If the earliest measure is day D at 10:00, rows after D are
      // deleted, and so are rows on D with heure at or after 10:00.
      val firstMeasure = measures.minBy(m => new DateTime(m.date.getMillis))
      SQL("delete from " + tableName(bssCode) + " where datecreation>{creation} or (datecreation={creation} and heure>={hour})")
        .on('creation -> firstMeasure.date.toDate, 'hour -> firstMeasure.hour.toDate).execute()
    }
  }

  override def getBetweenDate(bssCode: String, start: DateTime, end: DateTime): Seq[MaxData] = database.withConnection { implicit c =>
    SQL("select * from " + tableName(bssCode) + " where datecreation>={start} and datecreation<={end}")
      .on('start -> start.toDate, 'end -> end.toDate)
      .as(parser.*)
  }

  override def getLastMeasure(bssCode: String): Option[Measure] = {
    this.createTableIfNotPresent(bssCode)
    database.withConnection { implicit c =>
      // Returns None for an empty table. Rows that share the latest datecreation come back in no
      // fixed order.
      SQL("SELECT * FROM " + tableName(bssCode) + " ORDER BY datecreation DESC LIMIT 1").as(parser.singleOpt)
    }
  }

  override protected def createTableIfNotPresent(bssCode: String): Unit = {
    val table = tableName(bssCode)
    database.withConnection { implicit c =>
      // A failed probe query of any kind leads to CREATE TABLE. The primary key on (datecreation,
      // heure) makes a batch holding duplicate pairs fail.
      Try(
        SQL("select * from " + table).execute()
      ).toOption match {
        case Some(_) =>
        case None => SQL("CREATE TABLE " + table +
          "(" +
          "datecreation timestamp NOT NULL, " +
          "heure timestamp NOT NULL," +
          "valeur double precision," +
          "continuite int, " +
          "modeobtention varchar(1)," +
          "precision double precision," +
          "validite varchar(1), " +
          "qualification varchar(1), " +
          "naturemesure varchar(1)," +
          "PRIMARY KEY (datecreation, heure))").execute()
      }
    }
  }
}
