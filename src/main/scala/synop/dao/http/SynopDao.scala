/*
 * Fetches synop station lists and rain measures from a remote HTTP service as raw JSON, blocking
 * the caller until the reply arrives. Each call reads the base URL and token from the environment
 * and turns any failure into a logged None.
 */
package synop.dao.http

import javax.inject.Inject

import constant.JobState
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.JobLogUtil
import org.joda.time.DateTime
import play.api.libs.json.JsValue
import play.api.libs.ws.WSClient

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.util.{Failure, Success, Try}

class SynopDao @Inject() (logUtil: LogUtil,
                          JobLogUtil: JobLogUtil,
                          ws: WSClient) {

  def getStationSynop(): Option[JsValue] = {
    val applicationToken = System.getenv("APPLICATION_TOKEN")
    val urlAqua6bo = sys.env.getOrElse("AQUA6BO_URL", "https://sync-api.example")
    val url = s"$urlAqua6bo/data/synop/stations"

    Try {
      // Await blocks for up to ten minutes; a timeout or a body that cannot be parsed as JSON
      // throws inside Try and becomes None.
      Await.result(ws.url(url).withHeaders("Authorization" -> applicationToken).get(), 10.minutes).json
    } match {
      case Success(data) =>
        Some(data)
      case Failure(e) =>
        logUtil.error(s"Fail to get stations from Aqua6bo on $url :\n${e.getMessage}")
        None
    }
  }

  def getMeasures(code : String, startDate : Option[DateTime] = None, jobExecutionId : Long): Option[JsValue] = {
    val applicationToken = System.getenv("APPLICATION_TOKEN")
    val urlAqua6bo = sys.env.getOrElse("AQUA6BO_URL", "https://sync-api.example")
    val beginDateParam = startDate match {
      case Some(date) => s"&beginDate=${date.getMillis}"
      case None => ""
    }
    // Adding the Long end date to the begin-date string concatenates them, giving endDate=<now
    // plus one month millis>&beginDate=<millis>, or only endDate when startDate is None.
    val url = s"$urlAqua6bo/data/synop/measures?code=$code&dataType=rain&endDate=${DateTime.now().plusMonths(1).getMillis+beginDateParam}"
    JobLogUtil.log(jobExecutionId, JobState.INFO, "url called : " + url, code)

    Try {
      Await.result(ws.url(url).withHeaders("Authorization" -> applicationToken).withRequestTimeout(10.minutes).get(), 10.minutes).json
    } match {
      case Success(data) =>
        Some(data)
      case Failure(e) =>
        logUtil.error(s"Fail to get measures from Aqua6bo on $url :\n${e.getMessage}")
        None
    }
  }
}
