/*
 * Fetches measures for a code and data type over HTTP from a service whose base URL and token come
 * from environment variables, returning the parsed JSON or None after logging any failure.
 */
package zenleza.dao.http

import fr.aquasys.rabbitmq.util.LogUtil
import javax.inject.Inject
import play.api.libs.json.JsValue
import play.api.libs.ws.WSClient
import scala.concurrent.duration._
import scala.concurrent.Await
import scala.util.{Failure, Success, Try}

class ZenlezaDao @Inject()()(implicit logUtil: LogUtil, ws: WSClient){
  def getMeasures(code: String, measureType: String) :  Option[JsValue] = {
    val applicationToken = System.getenv("APPLICATION_TOKEN")
    val urlAqua6bo = System.getenv("AQUA6BO_URL")
    val url = urlAqua6bo +"/data/zenleza/ligurameasures?code=" + code + "&dataType=" + measureType
    // Blocks up to ten minutes; timeouts, request errors and bodies that do not parse as JSON all
    // land in Failure.
    Try(Await.result(ws.url(url).withHeaders(("Authorization", applicationToken)).get(),10.minutes).json) match {
      case Failure(e) =>
        logUtil.error("Fail to get measures from Aqua6bo on " + url + " :\n" + e.getMessage)
        None
      case Success(data) => Some(data)
    }
  }
}
