/*
 * Sends real RPC messages over the message bus and checks the answer and the stored rows for five
 * routes: Alnebex file import, XSD validation, manual CSV import, manual Alvoria import and ADES
 * station lookup. All the checks run in one test, one after another, and each prepares its own
 * rows first.
 */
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
  /**
   * A bare Producer gives access to sendRPC.
   */
  private object Client extends Producer

  private def call(key: String, message: JsValue): JsValue = {
    // The module is resolved from the injector before each send and its value is dropped; the call
    // is made only for that side effect.
    instance[ImportRPCModule]
    // Waits at most 30 seconds for the answer. A slower reply makes Await throw and the test fail.
    Await.result(Client.sendRPC(key, message.toString, implicitly[Reads[JsValue]]), 30.seconds)
  }

  private def base64(text: String): String = Base64.getEncoder.encodeToString(text.getBytes("UTF-8"))

  @Test def answersEachRpcOnTheBus(): Unit = {
    update("DELETE FROM qualitometres WHERE codebss = 'TSTALN1'")
    // coalesce gives id 1 on an empty table; otherwise the new id is one above the largest.
    update("INSERT INTO qualitometres (codequalitometre, codebss) SELECT coalesce(max(codequalitometre), 0) + 1, 'TSTALN1' FROM qualitometres")
    val file = new String(Files.readAllBytes(Paths.get(getClass.getResource("/alnebex/LABO_two.xml").toURI)), "UTF-8")
    assertEquals(Json.obj("success" -> 200), call(INTEGRATION_ALNEBEX_RPC, Json.obj("fileContent" -> base64(file))))
    assertEquals(2, count("SELECT count(*) FROM prelevements WHERE codequalitometre = (SELECT codequalitometre FROM qualitometres WHERE codebss = 'TSTALN1')"))

    assertEquals(Json.obj("code" -> 200, "message" -> ""), call(VALIDATION_FICHIER_XSD,
      Json.obj("fileContent" -> base64("<Station><Code>A1</Code><Altitude>3</Altitude></Station>"), "xsdName" -> "station.xsd")))

    // A manual CSV import answers the measures of its file.
    Files.write(Files.createDirectories(Paths.get(sys.env("UPLOAD_DIRECTORY"), "csv")).resolve("rpc.csv"), "date,value\n04/03/2021,6.5".getBytes)
    val csv = call(INTEGRATION_CSV_ALL_RPC, Json.obj("jobExecutionId" -> 990101, "user" -> "test", "path" -> "csv/", "isManualImport" -> true,
      "returnsData" -> true, "parameters" -> Seq(Json.obj("stationId" -> 960002, "stationCode" -> "CSV2", "file" -> "rpc.csv",
        "dataType" -> "piezometry", "readParams" -> Json.obj("hasHeader" -> true, "commaSeparator" -> true)).toString)))
    // Every value key in the answer is collected, so exactly one measure must come back from the
    // one-line file.
    assertEquals(Seq(6.5), (csv \\ "value").map(_.as[Double]))

    // A manual Alvoria import answers the station's measures and writes none.
    update("DELETE FROM piezometers WHERE id = 970001 OR code = '07548X0009'; INSERT INTO piezometers (id, code) VALUES (970001, '07548X0009')")
    update("DELETE FROM mesures_piezometrie WHERE codestation = 970001")
    val measures = call(INTEGRATION_ALVORIA_PIEZOMETRY_RPC, Json.obj("jobExecutionId" -> 990102, "user" -> "test", "isManualImport" -> true,
      "returnsData" -> true, "parameters" -> Seq(Json.obj("station" -> "07548X0009/F", "chronic" -> true, "chronic_tr" -> true).toString))).as[Seq[JsValue]]
    assertEquals(8, measures.size)
    assertEquals(List(21.35, 21.63), Seq(measures.head, measures(5)).map(m => (m \ "value").as[Double]))
    assertEquals(Some(3), (measures.head \ "status").asOpt[Int])
    assertEquals(0, count("SELECT count(*) FROM mesures_piezometrie WHERE codestation = 970001"))

    // ADES answers the ids of the stations found, and logs the others.
    update("DELETE FROM job_logs WHERE job_execution_id = 990103; INSERT INTO piezometers (id, code) VALUES (999201, '09992X0001') ON CONFLICT DO NOTHING")
    // The insert just before uses ON CONFLICT DO NOTHING, so a station left by an earlier run
    // keeps its row. The call asks for one known code and one unknown code.
    val ades = call(INTEGRATION_ADES_SIES_RPC, Json.obj("jobExecutionId" -> 990103, "user" -> "test",
      "filters" -> Seq(Json.obj("stationCodes" -> Seq("09992X0001", "09992X0404")).toString)))
    // The ids of the stations found come back under the depth key. Only 999201 matches, and the
    // other code is logged as an error.
    assertEquals(Seq(999201), (ades \\ "depth").map(_.as[Int]))
    assertEquals(List("Station not found in database: 09992X0404"), strings("SELECT value FROM job_logs WHERE job_execution_id = 990103 AND state = 'error'"))
  }
}
