/*
 * Fetches one cavity station by code from the data API, blocking the caller, with request or parse
 * failures carried in the returned Try.
 */
package zenberio.dao

import zenberio.model.cavity.A6BO_Cavity
import com.google.inject.Inject
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.utils.JobLogUtil
import play.api.libs.ws.WSClient
import util.WSUtil

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt
import scala.util.Try

class Aqua6boCavityDao @Inject ()(
  implicit JobLogUtil: JobLogUtil,
  ws: WSClient
  ) {

  def get (code : String)(implicit jobExecutionId : Long) : Try[A6BO_Cavity] = {
    val url = sys.env.getOrElse("AQUA6BO_URL", "https://data-api.example") + "/data/cavity/station?code=" + code
    JobLogUtil.log(jobExecutionId, JobState.INFO, "Call : " + url, "")

    val future = WSUtil.simpleGetWithAuthTry[A6BO_Cavity](url, A6BO_Cavity.read)
    // Blocks up to five minutes; past that, Await.result throws a TimeoutException instead of
    // returning a Try.
    Await.result(future, 5.minutes)
  }

}
