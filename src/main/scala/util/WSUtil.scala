/*
 * Wraps Play WS calls in a twenty-minute request timeout and turns each JSON response into one of
 * three shapes: a blocking Option, a Future of Either with the value on the Left, or a Future of
 * Try. The get and post helpers build the request, sometimes add the Authorization header, and
 * pass the future to response, responseWithReads or responseTry. Those check the status code and
 * then run the given Reads. Mapping over futures uses the object's implicit default execution
 * context.
 */
package util

import play.api.libs.ws._
import play.api.libs.json.{JsError, JsSuccess, Reads}
import scala.concurrent.duration._
import scala.util.{Failure, Success, Try}

object WSUtil {

  import scala.concurrent.{Await, ExecutionContext, Future}
  import play.api.libs.concurrent.Execution.Implicits
  implicit val context: ExecutionContext = Implicits.defaultContext

  /**
   * This is read once, when the object is first used, so a token set in the environment later is
   * not seen.
   */
  private val authorization = ("Authorization" -> System.getenv("APPLICATION_TOKEN"))

  def response[T](future: Future[WSResponse])(implicit reads: Reads[T]): Option[T] = {
    // Blocks the calling thread for up to twenty minutes. A timed-out or failed future throws here
    // instead of giving None.
    val r = Await.result(future, 20 minutes)
    r.status match {
      // Only 200 and 206 are parsed. Any other status, such as 404, gives None, and a validation
      // error is printed and also gives None.
      case play.api.http.Status.OK | play.api.http.Status.PARTIAL_CONTENT => r.json.validate[T] match {
        case s:JsSuccess[T] => Some(s.get)
        case e:JsError => println(e.toString()); None
      }

      case _ => None
    }
  }

  // Left holds the parsed value, Right the error
  def responseWithReads[T](future: Future[WSResponse], reads:Reads[T]): Future[Either[T, Exception]] = {
    future.map { response =>
      response.status match {
        // Unlike response, this accepts only 200. Try catches a body that is not JSON and turns it
        // into Right.
        case play.api.http.Status.OK => Try(response.json) match {
          case Success(json) => json.validate[T](reads) match {
            case s:JsSuccess[T] => Left(s.get)
            case e:JsError => Right(new Exception(e.toString))
          }
          case Failure(e) => Right(new Exception(e))
        }
        // For example, status 500 gives Right with the message "500: Internal Server Error".
        case _ => Right(new Exception(response.status + ": " + response.statusText))
      }
    }
  }

  def responseTry[T](future: Future[WSResponse], reads:Reads[T]): Future[Try[T]] = {
    future.map { response =>
      response.status match {
        // response.json is not wrapped in Try here, so a body that cannot be parsed fails the
        // returned Future instead of giving a Failure.
        case play.api.http.Status.OK => response.json.validate[T](reads) match {
          case s:JsSuccess[T] => Success(s.get)
          case e:JsError => Failure(new Exception(e.toString))
        }
        case _ => Failure(new Exception(response.status + ": " + response.statusText))
      }
    }
  }

  def simpleGet[T](url:String)(implicit reads: Reads[T], ws: WSClient): Option[T] = {
    response(ws.url(url).withRequestTimeout(20 minutes).get())
  }

  def simpleGetWithReads[T](url:String, reads:Reads[T])(implicit ws: WSClient): Future[Either[T, Exception]] = {
    responseWithReads(ws.url(url).withRequestTimeout(20 minutes).get(), reads)
  }

  def simplePostWithReads[T](url:String, json:play.api.libs.json.JsValue, reads:Reads[T])(implicit ws: WSClient): Future[Either[T, Exception]] = {
    responseWithReads(ws.url(url).withRequestTimeout(20 minutes).post(json), reads)
  }

  def simpleGetTry[T](url:String, reads:Reads[T])(implicit ws: WSClient): Future[Try[T]] = {
    responseTry(ws.url(url).withRequestTimeout(20 minutes).get(), reads)
  }

  def simpleGetWithAuthTry[T](url:String, reads:Reads[T])(implicit ws: WSClient): Future[Try[T]] = {
    responseTry(ws.url(url).withHeaders(authorization).withRequestTimeout(20 minutes).get(), reads)
  }

  def simplePostTry[T](url:String, json:play.api.libs.json.JsValue, reads:Reads[T])(implicit ws: WSClient): Future[Try[T]] = {
    responseTry(ws.url(url).withRequestTimeout(20 minutes).post(json), reads)
  }

  def getWithAuth[T](url:String)(implicit reads: Reads[T], ws: WSClient): Option[T] = {
    response(ws.url(url).withHeaders(authorization).withRequestTimeout(20 minutes).get())
  }

  /**
   * Posts the raw string body with the Authorization header and blocks through response.
   */
  def postAqua6BO[T](url:String, body:String)(implicit reads: Reads[T], ws: WSClient): Option[T] = {
    response (ws.url(url).withHeaders(authorization).withRequestTimeout(20 minutes).post(body))
  }

  def getWithAuthWithReads[T](url:String, reads:Reads[T])(implicit ws: WSClient): Future[Either[T, Exception]] = {
    responseWithReads(ws.url(url).withHeaders(authorization).withRequestTimeout(20 minutes).get(), reads)
  }

  /**
   * Returns the body text whatever the status, so an error page comes back as an ordinary string.
   */
  def getAsString(url: String)(implicit ws: WSClient): String = {
    Await.result(ws.url(url).withRequestTimeout(20 minutes).get(), Duration(20, MINUTES)).body
  }
}
