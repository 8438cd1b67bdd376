/*
 * Error reporting helpers that write to the service log and to the job execution log.
 */
package util

import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.JobLogUtil
import play.api.libs.json.Json

object ErrorUtil {

  /**
   * Only the numeric code reaches the returned body, for example {"error":500]. The message goes
   * to the log alone.
   */
  def getJsonError(logUtil: LogUtil, errorMessage: String, code: Int = 500): String = {
    logUtil.error(errorMessage)
    Json.obj("error" -> code).toString()
  }

  /**
   * Marks the implicit job execution as ERROR with the message and code, then prints the throwable
   * when one is given.
   */
  def error(message: String, exception: Option[Throwable], code: String, logUtil: LogUtil)
           (implicit jobExecutionId: Long, JobLogUtil: JobLogUtil) = {
    JobLogUtil.log(jobExecutionId, JobState.ERROR, message, code)
    exception.foreach(err => logUtil.printError(err))
  }

}
