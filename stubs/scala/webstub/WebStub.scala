// Stand-in for the outside web services that the jobs call (data API, alvoria API, WFS services):
// a small HTTP server that computes each answer from the records in the data files of stubs/web.
package webstub

import java.io.File
import java.net.{InetSocketAddress, URLDecoder, URLEncoder}
import java.nio.file.Files
import java.time.{Instant, LocalDate, LocalDateTime, ZoneOffset}
import java.util.concurrent.Executors

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import play.api.libs.json._

import scala.util.Try

/** A request: its path, its query parameters (decoded, in order) and the host it was sent to. */
case class Req(path: String, query: String, host: String) {
  val params: Seq[(String, String)] = query.split("&").toSeq.filter(_.nonEmpty).map { kv =>
    val (k, v) = kv.span(_ != '=')
    (URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v.drop(1), "UTF-8"))
  }
  /** A query parameter, its name in any case. */
  def get(name: String): Option[String] = params.find(_._1.equalsIgnoreCase(name)).map(_._2)
  def int(name: String): Option[Int] = get(name).flatMap(v => Try(v.trim.toInt).toOption)
  /** The same request with the parameter `name` set to `value`, as an absolute URL. */
  def link(name: String, value: String): String =
    s"http://$host$path?" + (params.filterNot(_._1 == name) :+ (name -> value))
      .map { case (k, v) => URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8") }.mkString("&")
}

case class Reply(status: Int, body: String, contentType: String = "application/json")

object Reply {
  def json(js: JsValue): Reply = Reply(200, Json.stringify(js))
  def xml(body: String): Reply = Reply(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body, "text/xml")
  val notFound: Reply = Reply(404, "{}")
}

/** Reading, filtering and paging the records of the data files. */
object Data {
  lazy val dir = new File(sys.env.getOrElse("WEB_STUB_DATA", "stubs/web"))

  /** The records of one collection of a data file; the file is read at each request. */
  def records(file: String, collection: String): Seq[JsObject] =
    (Json.parse(Files.readAllBytes(new File(dir, file).toPath)) \ collection).asOpt[Seq[JsObject]].getOrElse(Seq())

  def text(js: JsValue): Option[String] = js match {
    case JsString(s) => Some(s)
    case JsNumber(n) => Some(n.bigDecimal.toPlainString)
    case JsBoolean(b) => Some(b.toString)
    case _ => None
  }
  def text(rec: JsObject, field: String): Option[String] = (rec \ field).toOption.flatMap(text)

  /** Epoch millis, an ISO date-time (UTC when no zone is given) or an ISO date, as epoch millis. */
  def millis(s: String): Option[Long] = Try(s.trim.toLong)
    .orElse(Try(Instant.parse(s.trim).toEpochMilli))
    .orElse(Try(LocalDateTime.parse(s.trim).toInstant(ZoneOffset.UTC).toEpochMilli))
    .orElse(Try(LocalDate.parse(s.trim).atStartOfDay(ZoneOffset.UTC).toInstant.toEpochMilli)).toOption
  def date(rec: JsObject, field: String): Option[Long] = text(rec, field).flatMap(millis)

  /** For each (param, field): when the query has the param, keeps the records whose field equals
   * (in any case) one of its comma-separated values. */
  def where(recs: Seq[JsObject], req: Req, paramToField: (String, String)*): Seq[JsObject] =
    recs.filter(r => paramToField.forall { case (p, f) =>
      req.get(p).forall(v => v.split(",").map(_.trim).exists(c => text(r, f).exists(_.equalsIgnoreCase(c))))
    })

  /** Keeps the records whose date field is within the bounds given (both included). */
  def between(recs: Seq[JsObject], field: String, from: Option[String], to: Option[String]): Seq[JsObject] =
    if (from.isEmpty && to.isEmpty) recs
    else recs.filter(r => date(r, field).exists(d => from.flatMap(millis).forall(d >= _) && to.flatMap(millis).forall(d <= _)))

  /** The page asked by `page` (from 1) of at most `size` (capped at max) records, and the link to
   * the next page when more records follow. */
  def page[T](recs: Seq[T], req: Req, max: Int): (Seq[T], Option[String]) = {
    val size = math.max(1, req.int("size").fold(max)(math.min(_, max)))
    val p = math.max(1, req.int("page").getOrElse(1))
    (recs.slice((p - 1) * size, p * size), if (recs.size > p * size) Some(req.link("page", (p + 1).toString)) else None)
  }

  /** The values in the order that a positional reader expects them; missing ones are null. */
  def positional(rec: JsObject, fields: Seq[String]): JsArray = JsArray(fields.map(f => (rec \ f).toOption.getOrElse(JsNull)))

  /** Every ISO date-time string (with a time part) becomes epoch millis, as the data API sends dates. */
  def epoch(js: JsValue): JsValue = js match {
    case JsString(s) if s.matches("\\d{4}-\\d{2}-\\d{2}T.*") => millis(s).fold(js)(JsNumber(_))
    case JsObject(fields) => JsObject(fields.map { case (k, v) => k -> epoch(v) })
    case JsArray(values) => JsArray(values.map(epoch))
    case _ => js
  }
}

object WebStub {
  /** Every path served, each with its handler. A new path family adds its object's routes here. */
  val routes: Map[String, Req => Reply] =
    Map(BrimeVel.routes ++ Synop.routes ++ Zenleza.routes ++ BanqueHydro.routes ++ TapWater.routes ++ Alvoria.routes ++ Wfs.routes ++ Ades.routes: _*)

  def main(args: Array[String]): Unit = {
    val port = sys.env.getOrElse("WEB_STUB_PORT", "9900").toInt
    val server = HttpServer.create(new InetSocketAddress(port), 0)
    server.createContext("/", (ex: HttpExchange) => answer(ex))
    server.setExecutor(Executors.newFixedThreadPool(4))
    server.start()
    println(s"Web stand-in on port $port, data in ${Data.dir.getAbsolutePath}")
  }

  def answer(ex: HttpExchange): Unit = {
    val uri = ex.getRequestURI
    val path = uri.getPath.replaceAll("/+", "/").stripSuffix("/")
    val req = Req(path, Option(uri.getRawQuery).getOrElse(""), Option(ex.getRequestHeaders.getFirst("Host")).getOrElse("localhost"))
    val reply = Try(routes.get(path).fold(Reply.notFound)(_(req))).recover { case e => e.printStackTrace(); Reply(500, e.toString, "text/plain") }.get
    println(s"${reply.status} ${ex.getRequestMethod} $uri")
    val bytes = reply.body.getBytes("UTF-8")
    ex.getResponseHeaders.set("Content-Type", reply.contentType + "; charset=utf-8")
    ex.sendResponseHeaders(reply.status, bytes.length)
    ex.getResponseBody.write(bytes)
    ex.close()
  }
}
