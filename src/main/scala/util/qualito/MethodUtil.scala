/*
 * Makes sure each given method id has a method record. Ids are deduplicated and turned into string
 * codes, then looked up. Existing records are updated with the current date and status "1", and
 * missing ones are created with a bracketed placeholder name. Both variants do their writes on one
 * borrowed database connection. The logged variant also stamps the job execution id, counts
 * inserts, updates and failures, and writes those counts to the job log.
 */
package util.qualito

import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.referentials.methode.itf.MethodDao
import fr.aquasys.daeau.referentials.methode.model.MethodInput
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.JobLogUtil
import org.joda.time.DateTime
import play.api.db.Database
import util.ErrorUtil

import scala.util.{Failure, Success, Try}

object MethodUtil {

  def handleMethods(listmethodsId : Seq[Int])(
    implicit logUtil: LogUtil,
    JobLogUtil : JobLogUtil,
    methodDao: MethodDao,
    db: Database,
    jobExecId : Long) : Unit = {

    db.withConnection{ c =>
      // counters: (inserted, updated, in error)
      val (countInsert, countUpdate, countError) = listmethodsId.distinct.foldLeft((0,0,0)) {
        (acc, p) =>

          val code: String = p.toString
          // For example, id 42 gives code "42" and placeholder name "[42]".
          val namemethod: String = "[" + code + "]"
          val now = Some(DateTime.now)

          methodDao.get(code) match {
            case Some(method) =>
              Try(methodDao.updateWithConnection(method.copy(date = now, status = Some("1"), jobExecId = Some(jobExecId)))(c)) match {
                case Failure(exception) =>
                  // A failed write is logged and counted, not rethrown, so the remaining ids are
                  // still processed.
                  ErrorUtil.error("Error updating method " + code, Some(exception), code, logUtil)
                  (acc._1, acc._2, acc._3 + 1)
                case Success(value) => (acc._1, acc._2 + 1, acc._3)
              }
            case None =>
              val method = MethodInput(code, Some(namemethod), None, now, now, status = Some("1"), jobExecId = Some(jobExecId))
              Try(methodDao.createWC(method)(c)) match {
                case Failure(exception) =>
                  ErrorUtil.error("Error inserting method " + code, Some(exception), code, logUtil)
                  (acc._1, acc._2, acc._3 + 1)
                case Success(value) => (acc._1 + 1, acc._2, acc._3)
              }
          }
      }
      // Zero counts are skipped, so an empty input adds no entries to the job log.
      if (countInsert > 0) JobLogUtil.log(jobExecId, JobState.INFO, countInsert + " method inserted  ", "")
      if (countUpdate > 0) JobLogUtil.log(jobExecId, JobState.INFO, countUpdate + " method updated  ", "")
      if (countError > 0) JobLogUtil.log(jobExecId, JobState.ERROR, countError + " method in error (insert or update)  ", "")
    }
  }

  def handleMethodNoLog(listmethodsId : Seq[Int])(
    implicit methodDao: MethodDao,
    db: Database) : Unit = {

    db.withConnection{ c =>
      listmethodsId.distinct.foreach {
        p =>

          val code: String = p.toString
          val namemethod: String = "[" + code + "]"
          val now = Some(DateTime.now)

          methodDao.get(code) match {
            case Some(method) =>
              // The Try result is ignored, so a failed write neither stops the loop nor is
              // reported.
              Try(methodDao.updateWithConnection(method.copy(date = now, status = Some("1")))(c))
            case None =>
              val method = MethodInput(code, Some(namemethod), None, now, now, status = Some("1"))
              Try(methodDao.createWC(method)(c))
          }
      }
    }
  }
}
