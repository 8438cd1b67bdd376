/*
 * Creates or refreshes parameter reference rows from pairs of a code and an optional name, all
 * within one database connection per call. handleParameters looks each code up directly, then as
 * an alternate code through getCodeParametreBycodeSiseau, and otherwise inserts it. It tallies
 * inserts, updates and failures and writes those totals to the job log for jobExecutionId.
 * handleParametersNoLog only does a direct lookup followed by an update or insert, with no
 * tallies, logging or execution id. Both skip duplicate pairs and empty codes first.
 */
package util.qualito

import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.referentials.parameter.domain.{Parameter, ParameterInput}
import fr.aquasys.daeau.referentials.parameter.itf.ParameterDao
import fr.aquasys.utils.JobLogUtil
import fr.aquasys.rabbitmq.util.LogUtil
import org.joda.time.DateTime
import play.api.db.Database
import util.ErrorUtil

import scala.util.{Failure, Success, Try}

object ParameterUtil {
  def handleParameters(parameters: Seq[(String, Option[String])])
                      (implicit logUtil: LogUtil, JobLogUtil: JobLogUtil, parameterDao: ParameterDao,
                       db: Database, jobExecutionId: Long) = {
    db.withConnection { implicit c =>
      // distinct compares whole pairs, so one code given with two different names is processed
      // twice. The accumulator is (inserted, updated, errors): for example, one existing code, one
      // new code and one failing insert yield (1, 1, 1).
      val results = parameters.distinct.filter(_._1.nonEmpty).foldLeft(0, 0, 0) { (acc, p: (String, Option[String])) =>
        val code = p._1
        val name = p._2.getOrElse("[" + code + "]")
        val now = Some(DateTime.now)
        val insertOrUpdate = parameterDao.getWC(code)
        val (ins, upd, err) = acc
        insertOrUpdate match {
          case Some(parameter: Parameter) =>
            // Only an exception thrown by updateWC counts as an error; any returned value counts
            // as one update.
            Try(parameterDao.updateWC(parameter.copy(lastUpdate = now, digitizing = Some("1"), idExecution = Some(jobExecutionId)))) match {
              case Failure(exception) =>
                ErrorUtil.error("Error updating parameter " + code, Some(exception), code, logUtil)
                (ins, upd, err + 1)
              case Success(isOk) => (ins, upd + 1, err)
            }
          case None =>
            // If the code is not itself a parameter code, it is treated as an alternate code, and
            // the parameter it maps to is updated instead.
            val codeCamelieu = parameterDao.getCodeParametreBycodeSiseau(code)
            codeCamelieu match {
              case Some(myCode) =>
                // This get is outside the Try, so a mapped code with no row ends the whole call
                // with an exception instead of adding to the error count.
                val parameter = parameterDao.getWC(myCode).get
                Try(parameterDao.updateWC(parameter.copy(lastUpdate = now, digitizing = Some("1"), idExecution = Some(jobExecutionId)))) match {
                  case Failure(exception) =>
                    ErrorUtil.error("Error updating parameter " + code, Some(exception), code, logUtil)
                    (ins, upd, err + 1)
                  case Success(isOk) => (ins, upd + 1, err)
                }
              case None =>
                // numeric codes are inserted as is, other codes get a new code after the current maximum
                Try(code.toInt) match {
                  case Failure(exception) =>
                    val nowInsert = Some(DateTime.now)
                    // The new code is the current maximum plus one, so a maximum of 1204 gives
                    // "1205".
                    val codeMax = parameterDao.getMaxCodeParametre + 1

                    // The name is always "[code]" here, ignoring any supplied name, and the
                    // original code is kept in two extra fields.
                    val parameter = ParameterInput(codeMax.toInt.toString, "["+code+"]", None, nowInsert, nowInsert,
                      None, None, None, None, None, None, None, None, None, None, None, None, None, None,
                      Some("1"), None, None, None, None, None, Some(code), None, None, None, Some(code), None, None, Some(jobExecutionId))
                    Try(parameterDao.create(parameter)) match {
                      case Failure(exception) =>
                        ErrorUtil.error("Error inserting parameter " + code, Some(exception), code, logUtil)
                        (ins, upd, err + 1)
                      case Success(isOk) => (ins + 1, upd, err)
                    }
                  case Success(numberParam) =>
                    // The original code is stored in only one extra field here, unlike the
                    // generated-code branch.
                    val parameter = ParameterInput(code, "["+code+"]", None, now, now,
                      None, None, None, None, None, None, None, None, None, None, None, None, None, None,
                      Some("1"), None, None, None, None, None, Some(code), None, None, None, None, None, None, Some(jobExecutionId))
                    Try(parameterDao.create(parameter)) match {
                      case Failure(exception) =>
                        ErrorUtil.error("Error inserting parameter " + code, Some(exception), code, logUtil)
                        (ins, upd, err + 1)
                      case Success(isOk) => (ins + 1, upd, err)
                    }
                }
            }
        }
      }
      // Each total is logged only when it is above zero, so a run that changes nothing writes no
      // job log entries.
      if (results._1 > 0) JobLogUtil.log(jobExecutionId, JobState.INFO, results._1 + " parameters inserted : ", "")
      if (results._2 > 0) JobLogUtil.log(jobExecutionId, JobState.INFO, results._2 + " parameters updated : ", "")
      if (results._3 > 0) JobLogUtil.log(jobExecutionId, JobState.ERROR, results._3 + " parameters in error (insert or update) : ", "")
    }
  }

  /**
   * The supplied name is used on insert, defaulting to "[code]", and no execution id is recorded.
   */
  def handleParametersNoLog(parameters: Seq[(String, Option[String])])
                      (implicit parameterDao: ParameterDao, db: Database) = {
    db.withConnection { implicit c =>
      parameters.distinct.filter(_._1.nonEmpty).foreach { p: (String, Option[String]) =>
        val code = p._1
        val name = p._2.getOrElse("[" + code + "]")
        val now = Some(DateTime.now)
        val insertOrUpdate = parameterDao.getWC(code)
        insertOrUpdate match {
          case Some(parameter: Parameter) =>
            // The Try result is discarded, so a failed update or insert is silently skipped and
            // the loop carries on.
            Try(parameterDao.updateWC(parameter.copy(lastUpdate = now, digitizing = Some("1"))))
          case None => //insert
            val parameter = ParameterInput(code, name, None, now, now,
              None, None, None, None, None, None, None, None, None, None, None, None, None, None,
              Some("1"), None, None, None, None, None, None, None, None, None, None, None, None, None)
            Try(parameterDao.createWC(parameter))
        }
      }
    }
  }
}
