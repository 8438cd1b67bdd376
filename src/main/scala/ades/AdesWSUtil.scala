package ades

import ades.model.Bss
import javax.inject.{Inject, Singleton}
import javax.management.InvalidApplicationException
import javax.xml.parsers.SAXParserFactory
import org.joda.time.DateTime
import play.api.libs.ws.WSClient

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.util.{Failure, Success, Try}
import scala.xml.{NodeSeq, XML}

/**
 * The ADES web service client (ADES_URL): station descriptions and quality samples (siq), and
 * piezometric measures (sies), as XML. A service that does not answer, or answers with an HTTP
 * error, throws InvalidApplicationException.
 */
@Singleton
class AdesWSUtil @Inject()(ws: WSClient) {

  private def url: String = sys.env.getOrElse("ADES_URL", "https://ades.eaufrance.fr")

  /** The code that ADES knows a station by: its old BSS code without the designation, else the code asked. */
  private def adesCode(bss: Bss): String = bss.oldCode.getOrElse(bss.wantedCode).split("/")(0)

  private def get(path: String, params: Seq[(String, String)]): NodeSeq = {
    val request = ws.url(url + path).withQueryStringParameters(params: _*).withRequestTimeout(5.minutes)
    Try(Await.result(request.get(), 6.minutes)) match {
      case Success(response) if response.status == 200 =>
        // the answer is parsed without doctype to keep external entities out
        val parserFactory = SAXParserFactory.newInstance()
        parserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        XML.withSAXParser(parserFactory.newSAXParser()).loadString(response.body)
      case Success(response) => throw new InvalidApplicationException(s"ADES ws $path : ${response.status} ${response.statusText}")
      case Failure(e) => throw new InvalidApplicationException(s"ADES ws $path : ${e.getMessage}")
    }
  }

  /** The PointEau elements of the stations asked. */
  def getAdesStationsXML(codes: Seq[Bss], jobExecutionId: Long): NodeSeq =
    get("/siq/PointEau", Seq("codes" -> codes.map(adesCode).mkString(","))) \\ "PointEau"

  /** The Prelevement elements of the station, from the day after the last stored operation when there is one. */
  def callADESQualitoSamplesMultiple(bss: Bss, jobExecutionId: Long, lastOperationDate: Option[DateTime]): (Bss, NodeSeq) =
    (bss, get("/siq/Prelevement", Seq("code" -> adesCode(bss)) ++
      lastOperationDate.map(d => "dateDebut" -> d.plusDays(1).toString("yyyy-MM-dd"))) \\ "Prelevement")

  /** The MesurePiezo elements of the station from the given date and time on (both included). */
  def getPiezometryMeasuresXML(code: String, from: Option[DateTime]): NodeSeq =
    get("/sies/MesurePiezo", Seq("code" -> code.split("/")(0)) ++ from.map(d => "dateDebut" -> d.toString("yyyy-MM-dd'T'HH:mm:ss"))) \\ "MesurePiezo"
}
