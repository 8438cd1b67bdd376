/*
 * Checks the answers of the XSD validation call. A file that breaks station.xsd gets code 409 and
 * a message quoting the bad value, an unknown XSD name gets 404, and a message without fileContent
 * gets {"error":400}.
 */
import java.util.Base64

import TestApp._
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.{JsValue, Json}
import xsd.xsdController

class XsdControllerTest {

  /**
   * Encodes the XML as UTF-8 and then base64, validates it against station.xsd unless another name
   * is given, and parses the JSON text answer.
   */
  private def validate(xml: String, xsdName: String = "station.xsd"): JsValue = Json.parse(instance[xsdController].executeJobValidationFichier(
    Json.obj("fileContent" -> Base64.getEncoder.encodeToString(xml.getBytes("UTF-8")), "xsdName" -> xsdName)))

  @Test def answersTheErrorsOfAnInvalidFileAndAnUnknownXsd(): Unit = {
    val invalid = validate("<Station><Code>A1</Code><Altitude>high</Altitude></Station>")
    assertEquals(409, (invalid \ "code").as[Int])
    assertTrue((invalid \ "message").as[String].contains("high"))

    assertEquals(404, (validate("<Station/>", "unknown.xsd") \ "code").as[Int])
  }

  @Test def answersAnErrorToAMessageItCannotRead(): Unit = {
    assertEquals(Json.obj("error" -> 400), Json.parse(instance[xsdController].executeJobValidationFichier(Json.obj("xsdName" -> "station.xsd"))))
  }
}
