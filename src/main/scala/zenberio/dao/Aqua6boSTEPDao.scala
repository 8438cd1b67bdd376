/*
 * Requests treatment stations with the fixed departmentCode=ALL query in one blocking call and
 * parses the body as a list.
 */
package zenberio.dao

import zenberio.model.step.A6BO_STEP
import com.google.inject.Inject
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.utils.JobLogUtil
import play.api.libs.ws.WSClient
import util.WSUtil

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt
import scala.util.Try

class Aqua6boSTEPDao @Inject ()(
  implicit JobLogUtil: JobLogUtil,
  ws: WSClient
  ) {

  /**
   * Takes no filter, so the whole list must arrive within the five-minute wait; a timeout throws
   * rather than returning a Failure.
   */
  def getAll ()(implicit jobExecutionId : Long) : Try[Seq[A6BO_STEP]] = {
    val url = sys.env.getOrElse("AQUA6BO_URL", "https://data-api.example") + "/data/treatment/stations?departmentCode=ALL"
    JobLogUtil.log(jobExecutionId, JobState.INFO, "Call : " + url, "")

    val future = WSUtil.simpleGetWithAuthTry[Seq[A6BO_STEP]](url, A6BO_STEP.reads)
    Await.result(future, 5.minutes)
  }

}
