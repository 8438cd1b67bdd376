import java.nio.file.{Files, Paths}
import java.util.Base64

import TestApp._
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting._
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.{JsValue, Json, Reads}

import scala.concurrent.Await
import scala.concurrent.duration._

class ImportRPCModuleTest {
  private object Client extends Producer

  private def call(key: String, message: JsValue): JsValue = {
    instance[ImportRPCModule]
    Await.result(Client.sendRPC(key, message.toString, implicitly[Reads[JsValue]]), 30.seconds)
  }

  private def base64(text: String): String = Base64.getEncoder.encodeToString(text.getBytes("UTF-8"))

  @Test def answersEachRpcOnTheBus(): Unit = {
    update("DELETE FROM qualitometres WHERE codebss = 'TSTALN1'")
    update("INSERT INTO qualitometres (codequalitometre, codebss) SELECT coalesce(max(codequalitometre), 0) + 1, 'TSTALN1' FROM qualitometres")
    val file = new String(Files.readAllBytes(Paths.get(getClass.getResource("/alnebex/LABO_two.xml").toURI)), "UTF-8")
    assertEquals(Json.obj("success" -> 200), call(INTEGRATION_ALNEBEX_RPC, Json.obj("fileContent" -> base64(file))))
    assertEquals(2, count("SELECT count(*) FROM prelevements WHERE codequalitometre = (SELECT codequalitometre FROM qualitometres WHERE codebss = 'TSTALN1')"))

    assertEquals(Json.obj("code" -> 200, "message" -> ""), call(VALIDATION_FICHIER_XSD,
      Json.obj("fileContent" -> base64("<Station><Code>A1</Code><Altitude>3</Altitude></Station>"), "xsdName" -> "station.xsd")))

    val manual = Json.obj("jobExecutionId" -> 990101, "user" -> "test", "isManualImport" -> true, "returnsData" -> true)
    Seq(INTEGRATION_ALVORIA_PIEZOMETRY_RPC, INTEGRATION_CSV_ALL_RPC, INTEGRATION_ADES_SIES_RPC).foreach(key =>
      assertEquals(key, Json.arr(), call(key, manual)))
  }
}
