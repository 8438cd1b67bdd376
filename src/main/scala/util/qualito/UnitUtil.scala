package util.qualito

import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.referentials.unit.itf.UnitDao
import fr.aquasys.daeau.referentials.unit.model.{Unit => UnitModel, UnitInput}
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.JobLogUtil
import org.joda.time.DateTime
import play.api.db.Database
import util.ErrorUtil

import scala.util.{Failure, Success, Try}

/**
  * Utility to handle unit codes
  */
object UnitUtil {

  /**
    * From a list of unit codes imported (with or without names), save them
    *
    * @param units list of units code (and unit name) imported (ex : ("C", "Celsius"))
    * @param logUtil utility to send logs
    */
  def handleUnits(units: Seq[(String, Option[String])])(implicit logUtil: LogUtil, JobLogUtil: JobLogUtil, unitDao: UnitDao, db: Database, jobExecutionId: Long): Unit = {
    db.withConnection { implicit c =>
      // distinct drops only identical (code, name) pairs, so one code imported with two names is
      // handled twice.
      val results = units.distinct
        // Filter out empty codes
        .filter(p => p._1.nonEmpty)
        .foldLeft((0, 0, 0))((acc, p) => {
          val code = p._1
          val name = s"[$code]"
          val now = Some(DateTime.now())
          val unitWC: Option[UnitModel] = unitDao.getUnitWC(code)

          // Update the unit if it exists, else create it
          unitWC match {
            case Some(unit) =>
              // Only the dates, validity and job id change; the stored name is kept and the
              // imported name is not used here.
              Try(unitDao.updateWC(unit.copy(updateDate = now, isValid = Some("1"), jobExecutionId = Some(jobExecutionId)))) match {
                // The failure is counted and the fold goes on, so one bad unit does not stop the
                // others.
                case Failure(exception) =>
                  ErrorUtil.error("Error updating unit " + code, Some(exception), code, logUtil)
                  (acc._1, acc._2, acc._3 + 1)
                case Success(result) =>
                  (acc._1, acc._2 + 1, acc._3)
              }
            case None =>
              // One timestamp fills both date fields; the bracketed code becomes the name and the
              // imported name goes in the next field.
              val unit = new UnitInput(code, Some(name), p._2, None, now, now, None, None, None, Some("1"), None, Some(jobExecutionId))

              Try(unitDao.createWC(unit)) match {
                case Failure(exception) =>
                  ErrorUtil.error("Error inserting unit " + code, Some(exception), code, logUtil)
                  (acc._1, acc._2, acc._3 + 1)
                case Success(result) =>
                  (acc._1 + 1, acc._2, acc._3)
              }
          }
        })

      // Each summary line is written only when its count is non-zero.
      if (results._1 > 0) {
        JobLogUtil.log(jobExecutionId, JobState.INFO, results._1 + " units inserted : ", "")
      }
      if (results._2 > 0) {
        JobLogUtil.log(jobExecutionId, JobState.INFO, results._2 + " units updated : ", "")
      }
      if (results._3 > 0) {
        JobLogUtil.log(jobExecutionId, JobState.ERROR, results._3 + " units in error (insert or update) : ", "")
      }
    }
  }

  /**
    * Same as handleUnits, without any log and ignoring errors
    */
  def handleUnitsNoLog(units: Seq[(String, Option[String])])(implicit unitDao: UnitDao, db: Database): Unit = {
    db.withConnection { implicit c =>
        units.distinct
        // Filter out empty codes
        .filter(p => p._1.nonEmpty)
        .foreach(p => {
          val code = p._1
          val name = s"[$code]"
          val now = Some(DateTime.now())
          val unitWC: Option[UnitModel] = unitDao.getUnitWC(code)

          // Update the unit if it exists, else create it
          unitWC match {
            case Some(unit) =>
              // The Try result is dropped, so a failed update or insert is skipped without notice.
              Try(unitDao.updateWC(unit.copy(updateDate = now, isValid = Some("1"))))
            case None =>
              val unit = new UnitInput(code, Some(name), p._2, None, now, now, None, None, None, Some("1"), None, None)

              Try(unitDao.createWC(unit))
          }
        })
    }
  }
}
