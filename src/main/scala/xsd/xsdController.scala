package xsd

import java.util.Base64

import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.JobLogUtil
import javax.inject.{Inject, Singleton}
import play.api.libs.json.{JsError, JsValue, Json}
import util.ErrorUtil

import scala.util.{Failure, Success, Try}
import scala.xml.XML

@Singleton
class xsdController @Inject()(implicit logUtil: LogUtil, JobLogUtil: JobLogUtil) {

  /**
   * Answers the (code, message) of util.xsd.validate as JSON. A message or a file that cannot be
   * read answers a JSON error.
   */
  def executeJobValidationFichier(message: JsValue): String = {
    message.validate[xsdParam].fold(
      err => ErrorUtil.getJsonError(logUtil, "Error validate Json to execute xsd validation :\n" + JsError.toJson(err).toString, 400),
      param => Try(XML.loadString(new String(Base64.getDecoder.decode(param.fileContent), "UTF-8"))) match {
        case Success(xml) =>
          val (code, result) = util.xsd.validate(xml, param.xsdName, None)
          Json.obj("code" -> code, "message" -> result).toString()
        case Failure(e) => ErrorUtil.getJsonError(logUtil, "Unreadable file : " + e.getMessage, 400)
      })
  }
}
