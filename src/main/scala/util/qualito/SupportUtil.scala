/*
 * Creates or updates one support record per numeric id, all over one shared database connection.
 * An existing record is updated with the current date and a flag of "1". A missing record is
 * created with the name "[code]". handleSupports counts inserts, updates and failures and writes
 * job log entries. handleSupportsNoLog performs the same writes without reporting anything.
 */
package util.qualito

import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.referentials.support.domain.{Support, SupportInput}
import fr.aquasys.daeau.referentials.support.itf.SupportDao
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.JobLogUtil
import org.joda.time.DateTime
import play.api.db.Database
import util.ErrorUtil

import scala.util.{Failure, Try}

object SupportUtil {

  /** Insert / Update Support in bulk
    *
    * @param listSupportsId List of Supports to retrieve data
    */
  def handleSupports(listSupportsId: Seq[Int])
                              (implicit logUtil: LogUtil, JobLogUtil: JobLogUtil, supportDao: SupportDao, db: Database, jobExecId: Long): Unit = {

    db.withConnection { c =>
      // (inserted, updated, in error)
      val results = listSupportsId.distinct.foldLeft((0,0,0))((acc, p) => {
        val code = p.toString
        val nameSupport = "[" + code + "]"
        val now = Some(DateTime.now())

        supportDao.get(code) match {
          case Some(support) =>
            // Copies every existing field except the date, which becomes now, the flag, which
            // becomes "1", and the job id, which becomes this run's jobExecId.
            val updatedSupport = Support(support.code, support.qualityCode, support.codeAn,
              support.exportValidatedData, now, support.exportRawData, support.exportRefData,
              support.editable, Some("1"), Some(jobExecId))

            // Wrapping the write in Try keeps one failing id from aborting the fold. The failure
            // is counted and reported under that code.
            Try(supportDao.updateWithConnection(updatedSupport)(c)) match {
              case Failure(exception) =>
                ErrorUtil.error("Error updating Support " + code, Some(exception), code, logUtil)
                (acc._1, acc._2, acc._3 + 1)
              case _ => (acc._1, acc._2 + 1, acc._3)
            }

          case _ =>
            val support = SupportInput(code, Some(nameSupport), None,
              now, now, None,
              None, None, Some("1"), Some(jobExecId))

            Try(supportDao.createWC(support)(c)) match {
              case Failure(exception) =>
                ErrorUtil.error("Error inserting Support " + code, Some(exception), code, logUtil)
                (acc._1, acc._2, acc._3 + 1)
              case _ => (acc._1 + 1, acc._2, acc._3)
            }
        }
      })

      // Only non-zero counts produce a log entry, so an empty id list logs nothing.
      if(results._1 > 0)
        JobLogUtil.log(jobExecId, JobState.INFO, s"${results._1} Support inserted  ", "")
      if(results._2 > 0)
        JobLogUtil.log(jobExecId, JobState.INFO, s"${results._2} Support updated  ", "")
      if(results._3 > 0)
        JobLogUtil.log(jobExecId, JobState.ERROR, s"${results._3} Support in error (insert or update)  ", "")
    }
  }

  def handleSupportsNoLog(listSupportsId: Seq[Int])(
      implicit supportDao: SupportDao, db: Database): Unit = {
    // The connection is implicit here, so the DAO calls below pick it up without passing it
    // explicitly.
    db.withConnection { implicit c =>
      listSupportsId.distinct.foreach(p => {
        val code = p.toString
        val nameSupport = "[" + code + "]"
        val now = Some(DateTime.now())
        supportDao.get(code) match {
          case Some(support) =>
            val updatedSupport = Support(support.code, support.qualityCode, support.codeAn,
              support.exportValidatedData, now, support.exportRawData, support.exportRefData,
              support.editable, Some("1"), support.idJobExec)
            // The Try result is discarded, so failed writes go unreported.
            Try(supportDao.updateWithConnection(updatedSupport))
          case _ =>
            val support = SupportInput(code, Some(nameSupport), None,
              now, now, None,
              None, None, Some("1"))
            Try(supportDao.createWC(support))
        }
      })
    }
  }

}
