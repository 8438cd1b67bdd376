/*
 * Makes sure each integer id in a list has a record in the fraction referential and flags it as
 * import in progress. For each distinct id, it looks up the code through the DAO inside one
 * db.withConnection block. It then updates the found record, or creates a placeholder whose name
 * is the code in square brackets. One variant counts inserts, updates and failures and writes them
 * to the job log, while the other drops failures silently.
 */
package util.qualito

import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.referentials.fraction.itf.FractionDao
import fr.aquasys.daeau.referentials.fraction.model.FractionInput
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.JobLogUtil
import org.joda.time.DateTime
import play.api.db.Database

import scala.util.{Failure, Success, Try}

object FractionUtil {

  def handleFractions(listFractionsId: Seq[Int])(implicit logUtil : LogUtil, JobLogUtil: JobLogUtil,
                                                fractionDao: FractionDao, db: Database, jobExecId: Long): Unit = {
    db.withConnection{ implicit c =>
      // counters: (inserted, updated, in error)
      val results = listFractionsId.distinct.foldLeft(0, 0, 0){(acc, p)  => {
        val code = p.toString
        val nameFraction = s"[$code]"
        val now = Some(DateTime.now)
        fractionDao.get(code) match {
          // The found record keeps its other fields; only the update date, the import flag and the
          // import date, which is set to the job execution id, are replaced.
          case Some(fraction) => Try(fractionDao.updateWithConnection(fraction.copy(updateDate = now,
            importInProgress=Some("1"), importDate = Some(jobExecId)))) match {
            case Failure(exception) =>
              // A failure is logged and counted but does not stop the fold, so the remaining ids
              // are still handled.
              util.ErrorUtil.error(s"Error updating fraction $code", Some(exception), code, logUtil)
              (acc._1, acc._2, acc._3 + 1)
            case Success(_) => (acc._1, acc._2 + 1, acc._3)
          }
          case None =>
            val fraction = FractionInput(code, Some(nameFraction), None, now, now,
              importInProgress = Some("1"), importDate = Some(jobExecId))
            Try(fractionDao.createWC(fraction)) match {
              case Failure(exception) =>
                util.ErrorUtil.error(s"Error inserting fraction $code", Some(exception), code, logUtil)
                (acc._1, acc._2, acc._3 + 1)
              case Success(_) => (acc._1 + 1, acc._2, acc._3)
            }
        }
      }}
      // Each summary is written only for a nonzero count: ids 3, 3, 5, with 3 existing and 5 new,
      // give one update and one insert if both succeed.
      if(results._1 > 0) JobLogUtil.log(jobExecId, JobState.INFO, s"${results._1} fraction inserted  ", "")
      if(results._2 > 0) JobLogUtil.log(jobExecId, JobState.INFO, s"${results._2} fraction updated  ", "")
      if(results._3 > 0) JobLogUtil.log(jobExecId, JobState.ERROR, s"${results._3} fraction in error (insert or update)  ", "")
    }
  }

  def handleFractionNoLog(listFractionsId: Seq[Int])(implicit fractionDao: FractionDao, db: Database): Unit = {
    db.withConnection{ implicit c =>
      listFractionsId.distinct.foreach(p => {
        val code = p.toString
        val nameFraction = s"[$code]"
        val now = Some(DateTime.now)
        fractionDao.get(code) match {
          // The Try result is discarded, so a failed update or insert leaves no trace and the loop
          // goes on.
          case Some(fraction) => Try(fractionDao.updateWithConnection(fraction.copy(updateDate = now,
            importInProgress = Some("1"))))
          case None =>
            val fraction = FractionInput(code, Some(nameFraction), None, now, now, importInProgress = Some("1"))
            Try(fractionDao.createWC(fraction))
        }
      })
    }
  }
}
