/*
 * Looks up site records over HTTP for a job, either by single code or by department. Each request
 * URL is logged under the job execution id, and the call blocks until the response is parsed into
 * a Try.
 */
package zenberio.dao

import zenberio.model.basias.A6BO_BasiasSite
import com.google.inject.Inject
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.utils.JobLogUtil
import play.api.libs.ws.WSClient
import util.WSUtil

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt
import scala.util.Try

class Aqua6boBasiasDao @Inject ()(
  implicit JobLogUtil: JobLogUtil,
  ws: WSClient
  ) {

  def get (code : String)(implicit jobExecutionId : Long) : Try[A6BO_BasiasSite] = {
    // The base comes from AQUA6BO_URL when set, otherwise from the default; the code is appended
    // to the query string as given.
    val url = sys.env.getOrElse("AQUA6BO_URL", "https://data-api.example") + "/data/industry/basias?code=" + code
    JobLogUtil.log(jobExecutionId, JobState.INFO, "Call : " + url, code)
    val future = WSUtil.simpleGetWithAuthTry[A6BO_BasiasSite](url, A6BO_BasiasSite.read)
    // Waits at most five minutes; a timeout makes Await.result throw rather than yield a Failure.
    Await.result(future, 5.minutes)
  }

  def getByDepartment (departmentCode: String)(implicit jobExecutionId : Long) : Try[Seq[A6BO_BasiasSite]] = {
    val url = sys.env.getOrElse("AQUA6BO_URL", "https://data-api.example") + "/data/industry/basias?departmentCode=" + departmentCode
    JobLogUtil.log(jobExecutionId, JobState.INFO, "Call : " + url, departmentCode)

    val future = WSUtil.simpleGetWithAuthTry[Seq[A6BO_BasiasSite]](url, A6BO_BasiasSite.reads)
    Await.result(future, 5.minutes)
  }

}
