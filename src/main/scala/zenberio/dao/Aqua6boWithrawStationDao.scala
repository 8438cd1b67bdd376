/*
 * Fetches one withdrawal station by code from the data API, logging the URL against the job and
 * waiting synchronously for the parsed Try.
 */
package zenberio.dao

import zenberio.model.withdraw.A6BO_WithdrawStation
import com.google.inject.Inject
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.utils.JobLogUtil
import play.api.libs.ws.WSClient
import util.WSUtil

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt
import scala.util.Try

class Aqua6boWithrawStationDao @Inject()(
    implicit JobLogUtil: JobLogUtil,
    ws: WSClient
) {

  def get(code : String)(implicit jobExecutionId : Long) : Try[A6BO_WithdrawStation] = {
    // AQUA6BO_URL replaces the default base when set; the code is appended to the query string
    // without change.
    val url = sys.env.getOrElse("AQUA6BO_URL", "https://data-api.example") + "/data/withdraw/station?code=" + code
    JobLogUtil.log(jobExecutionId, JobState.INFO, "Call : " + url, "")

    val future = WSUtil.simpleGetWithAuthTry[A6BO_WithdrawStation](url, A6BO_WithdrawStation.read)
    Await.result(future, 5.minutes)
  }
}
