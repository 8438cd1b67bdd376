package api

import fr.aquasys.daeau.job.model.JobParameters
import fr.aquasys.daeau.job.model.JobState.ERROR
import fr.aquasys.utils.JobLogUtil
import play.api.libs.json.{JsError, JsValue}

/**
 * A job on one routing key (which it listens on unless it says otherwise) that runs with the JobParameters of its message. Its failures are logged to
 * the job log; an aborted job stops quietly.
 */
trait ParametersJob extends Model {
  val JobLogUtil: JobLogUtil

  def jobKey: String

  def run(jobParameters: JobParameters): Unit

  override def getRoutingKey(): String = jobKey

  override def handleError(e: Exception, jobExecutionId: Long): Unit = {
    JobLogUtil.log(jobExecutionId, ERROR, e.getMessage, "")
  }

  override def execute(routingKey: String, message: JsValue): Unit = {
    if (routingKey != jobKey) logUtil.info("Bad routing key => " + routingKey)
    else message.validate[JobParameters].fold(
      error => logUtil.error(s"Error validate Json to execute $routingKey :\n${JsError.toJson(error).toString()}"),
      jobParameters => try run(jobParameters) catch { case _: InterruptedException => })
  }
}
