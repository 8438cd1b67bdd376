/*
 * Stores generic piezometry, pluviometry and hydrometry measures in tables chosen by category
 * through the companion's private tables map. The three importXGeneric methods only convert the
 * station id to Int and delegate to importGeneric. importGeneric groups measures by data type,
 * applies the integration mode inside one transaction and upserts the rows in one batch.
 * getLastDateByStation and the ADD_LAST_DATA mode share lastDate, so a caller that fetches after
 * the last date gets the same bound the import filters on. The other import and delete overrides
 * write nothing and return 0.
 */
package quavoTro.anorms

import java.sql.Connection

import anorm.SqlParser.get
import anorm._
import constant.ImportMode
import fr.aquasys.daeau.job.model._
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime
import play.api.db.Database
import quavoTro.itf.QuavoTroDao
import quavoTro.model.ImportOptions

/**
 * The measures of each category are kept in one table, one row per station, data type and date. A
 * measure's data type is GenericData.depth (-1 for the raw piezometry measures).
 */
@Singleton
class AnormQuavoTroDao @Inject()(database: Database) extends QuavoTroDao {
  import AnormQuavoTroDao._

  override def importPiezometryGeneric(stationId: String, stationCode: String, user: String, jobExecutionId: Long, data: Seq[GenericData], options: Option[ImportOptions]): Int =
    // stationId.toInt throws NumberFormatException on a non-numeric id before any connection is
    // opened; stationCode, user and jobExecutionId are not used.
    importGeneric(PIEZOMETRY, stationId.toInt, data, options)

  override def importPluviometryGeneric(stationId: String, stationCode: String, user: String, jobExecutionId: Long, data: Seq[GenericData], options: Option[ImportOptions]): Int =
    importGeneric(PLUVIOMETRY, stationId.toInt, data, options)

  override def importIxtedorGeneric(stationId: String, stationCode: String, user: String, jobExecutionId: Long, data: Seq[GenericData], options: Option[ImportOptions]): Int =
    importGeneric(HYDROMETRY, stationId.toInt, data, options)

  /** Deletes the measures of this type that carry no status or a raw-data status (1). */
  override def purgeNonValidatedMeasures(stationId: Int, dataType: Int): Int = database.withConnection { implicit c =>
    // Always targets the piezometry table, whatever dataType is. Because coalesce treats a null
    // statut as 1, rows with null or 1 are deleted while a row with statut 2 stays.
    SQL"DELETE FROM #${tables(PIEZOMETRY)} WHERE codestation = $stationId AND typemesure = $dataType AND coalesce(statut, 1) = 1".executeUpdate()
  }

  /**
   * tables(category) throws NoSuchElementException for any category other than the three
   * constants.
   */
  override def getLastDateByStation(category: String, dataType: Int, stationId: Int): Option[DateTime] =
    database.withConnection(implicit c => lastDate(tables(category), stationId, dataType))

  private def lastDate(table: String, stationId: Int, dataType: Int)(implicit c: Connection): Option[DateTime] =
    // max over no rows still returns one row holding null, which get[Option[DateTime]] turns into
    // None, so single does not fail for a station with no measures of this type. The table name is
    // spliced as raw text, while stationId and dataType are bound parameters.
    SQL"SELECT max(date) AS last FROM #$table WHERE codestation = $stationId AND typemesure = $dataType".as(get[Option[DateTime]]("last").single)

  /**
   * ADD_LAST_DATA keeps only the measures after the last stored one of their type, REPLACE_HISTO first
   * deletes the stored measures between the first and last dates given, NOTHING imports nothing.
   * Measures are then inserted, or updated when their date is already stored. Returns the count written.
   */
  private def importGeneric(category: String, stationId: Int, data: Seq[GenericData], options: Option[ImportOptions]): Int =
    // The transaction makes the REPLACE_HISTO deletes and the batch insert commit together, or
    // roll back together if any step throws.
    database.withTransaction { implicit c =>
      val table = tables(category)
      // Grouping by depth (the data type) gives each type its own last date or delete range. For
      // example, heights with depth 4 and flows with depth 5 sent in one call are filtered
      // separately.
      val measures = data.groupBy(_.depth).toSeq.flatMap { case (dataType, typed) =>
        // The mode is read again for each group. No options, no mode, or a string matching none of
        // the three modes falls to the default case and keeps every measure.
        options.flatMap(_.integrationMode) match {
          case Some(ImportMode.NOTHING) => Seq()
          case Some(ImportMode.ADD_LAST_DATA) =>
            val last = lastDate(table, stationId, dataType)
            // forall on None is true, so with no stored measure of this type every measure passes.
            // isAfter is strict, so a measure at exactly the last date is dropped: with the last
            // stored at 10:00, measures at 10:00 and 11:00 keep only 11:00.
            typed.filter(m => last.forall(m.datetime.isAfter))
          case Some(ImportMode.REPLACE_HISTO) =>
            val dates = typed.map(_.datetime.toDate)
            // The range runs from the earliest to the latest given date, inclusive. A group from
            // groupBy is never empty, so minBy and maxBy cannot throw. Stored measures inside the
            // range that are absent from the input are removed as well.
            SQL"""DELETE FROM #$table WHERE codestation = $stationId AND typemesure = $dataType
                  AND date BETWEEN ${dates.minBy(_.getTime)} AND ${dates.maxBy(_.getTime)}""".executeUpdate()
            typed
          case _ => typed
        }
      }
      // Each parameter set fills the named placeholders of the insert below; value, status and
      // qualification are bound as given.
      val rows = measures.map(m => Seq[NamedParameter]("station" -> stationId, "type" -> m.depth, "date" -> m.datetime.toDate,
        "value" -> m.value, "status" -> m.status, "qualification" -> m.qualification))
      // BatchSql needs a first parameter set, hence the empty check that returns 0 without running
      // a statement. Otherwise the result sums the per-row update counts, so an updated row counts
      // like an inserted one.
      if (rows.isEmpty) 0
      else BatchSql(
        s"""INSERT INTO $table (codestation, typemesure, date, valeur, statut, qualification)
            VALUES ({station}, {type}, {date}, {value}, {status}, {qualification})
            ON CONFLICT (codestation, typemesure, date) DO UPDATE
            SET valeur = EXCLUDED.valeur, statut = EXCLUDED.statut, qualification = EXCLUDED.qualification""",
        rows.head, rows.tail: _*).execute().sum
    }

  /**
   * From here on, the overrides ignore their arguments, write nothing and return 0.
   */
  override def importPiezometry(stationId: String, stationCode: String, user: String, jobExecutionId: Long, data: Seq[PiezometryData], options: Option[ImportOptions]): Int = 0
  override def importPiezometryWC(stationId: String, stationCode: String, user: String, jobExecutionId: Long, data: Seq[PiezometryData], options: Option[ImportOptions])(implicit c: Connection): Int = 0
  override def deleteMeasuresPiezo(stationId: Int, dataType: Int, start: DateTime, end: DateTime): Int = 0
  override def importPluviometry(stationId: String, stationCode: String, user: String, jobExecutionId: Long, data: Seq[GenericData], options: Option[ImportOptions]): Int = 0
  override def importPluviometryWC(stationId: String, stationCode: String, user: String, jobExecutionId: Long, data: Seq[GenericData], options: Option[ImportOptions])(implicit c: Connection): Int = 0
  override def importPluviometryChronic(stationId: String, stationCode: String, user: String, jobExecutionId: Long, data: Seq[GenericData], options: Option[ImportOptions]): Int = 0
  override def importPluviometryChronicWC(stationId: String, stationCode: String, user: String, jobExecutionId: Long, data: Seq[GenericData], options: Option[ImportOptions])(implicit c: Connection): Int = 0
  override def importIxtedor(stationId: String, stationCode: String, user: String, jobExecutionId: Long, data: Seq[GenericData], options: Option[ImportOptions]): Int = 0
  override def importIxtedorWC(stationId: String, stationCode: String, user: String, jobExecutionId: Long, data: Seq[GenericData], options: Option[ImportOptions])(implicit c: Connection): Int = 0
  override def importQuality(stationId: String, stationCode: String, jobExecutionId: Long, data: Seq[QualityOperation], options: Option[ImportOptions]): Int = 0
  override def importQualityWC(stationId: String, stationCode: String, jobExecutionId: Long, data: Seq[QualityOperation], options: Option[ImportOptions])(implicit c: Connection): Int = 0
  override def importInstallationGeneric(stationId: Int, stationCode: String, jobExecutionId: Long, data: Seq[GenericData], options: Option[ImportOptions]): Int = 0
  override def importInstallation(stationId: Int, user: String, jobExecutionId: Long, data: Seq[InstallationData], options: Option[ImportOptions]): Int = 0
  override def importInstallationWC(stationId: Int, user: String, jobExecutionId: Long, data: Seq[InstallationData], options: Option[ImportOptions])(implicit c: Connection): Int = 0
}

/** The categories that getLastDateByStation takes, and their measures tables. */
object AnormQuavoTroDao {
  val PIEZOMETRY = "piezometry"
  val PLUVIOMETRY = "pluviometry"
  val HYDROMETRY = "hydrometry"
  /**
   * Only these three constants map to a table name, and that name is spliced into SQL as text by
   * the methods above.
   */
  private val tables = Map(PIEZOMETRY -> "mesures_piezometrie", PLUVIOMETRY -> "mesures_pluviometrie", HYDROMETRY -> "mesures_hydrometrie")
}
