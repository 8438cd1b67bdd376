/*
 * Drives the Alvoria controller through its piezometry and quality routes and checks what lands in
 * the measure, operation and log tables. The @Before step resets two piezometers with fixed ids
 * and codes before every test. The helpers build the job message, read per-station counts and read
 * logs by state. Several tests send the same message twice to show that the second run adds no
 * rows and starts its requests from a later date.
 */
import TestApp._
import alvoria.controller.AlvoriaController
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting.{INTEGRATION_ALVORIA_PIEZOMETRY, INTEGRATION_ALVORIA_QUALITY}
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json.{JsObject, Json}

import scala.util.Try

class AlvoriaControllerTest {
  private val job = 985001L
  private def controller = instance[AlvoriaController]

  /**
   * Each station becomes one JSON string with chronic always on. tr turns on the real-time series,
   * which in the first test adds a second url for 07548X0009/F.
   */
  private def param(station: String, tr: Boolean = false): String = Json.obj("station" -> station, "chronic" -> true, "chronic_tr" -> tr).toString

  /**
   * Parameters are a sequence of JSON strings, one per station, and every run built here carries
   * the dataAddLastData integration mode.
   */
  private def message(params: String*): JsObject = Json.obj("jobExecutionId" -> job, "user" -> "test", "parameters" -> params,
    "filters" -> Seq("""{"integrationMode":"dataAddLastData"}"""))

  /** Per station: measures, measures with a status. */
  private def stored: List[String] = strings("""SELECT codestation || ' ' || count(*) || ' ' || count(statut) FROM mesures_piezometrie
    WHERE codestation IN (970001, 970002) GROUP BY codestation ORDER BY 1""")

  private def logs(state: String): List[String] = strings(s"SELECT value FROM job_logs WHERE job_execution_id = $job AND state = '$state' ORDER BY id")

  /**
   * Deleting by id or by code clears any row that holds either value, so inserting both fixed
   * pairs cannot collide with rows left by earlier runs.
   */
  @Before def clean(): Unit = update(s"""DELETE FROM job_logs WHERE job_execution_id = $job;
    DELETE FROM mesures_piezometrie WHERE codestation IN (970001, 970002);
    DELETE FROM piezometers WHERE id IN (970001, 970002) OR code IN ('07548X0009', '03245X0102');
    INSERT INTO piezometers (id, code) VALUES (970001, '07548X0009'), (970002, '03245X0102')""")

  @Test def importsBothSeriesThenOnlyFromTheDayBeforeTheLastMeasure(): Unit = {
    val run = message(param("07548X0009/F", tr = true), param("03245X0102/P1"))
    controller.executeWrapper(INTEGRATION_ALVORIA_PIEZOMETRY, run)
    assertEquals(List("970001 8 5", "970002 3 3"), stored)

    controller.executeWrapper(INTEGRATION_ALVORIA_PIEZOMETRY, run)
    assertEquals(List("970001 8 5", "970002 3 3"), stored)
    // Only the part after /api/v1/ is kept. takeRight(3) keeps the three calls of the second run:
    // two for the station with tr set and one for the other.
    val urls = logs("info").filter(_.startsWith("Url called")).map(_.split("/api/v1/")(1))
    assertEquals(List("niveaux_nappes/chroniques?size=20000&date_debut_mesure=2024-01-04&code_bss=07548X0009/F",
      "niveaux_nappes/chroniques_tr?size=20000&date_debut_mesure=2024-01-04&code_bss=07548X0009/F",
      "niveaux_nappes/chroniques?size=20000&date_debut_mesure=2024-01-02&code_bss=03245X0102/P1"), urls.takeRight(3))
    assertTrue(logs("error").isEmpty)
  }

  @Test def logsAStationThatIsNotInTheDatabaseAndImportsTheOther(): Unit = {
    controller.executeWrapper(INTEGRATION_ALVORIA_PIEZOMETRY, message(param("09999X9999/X"), param("03245X0102/P1")))
    assertEquals(List("Station not found in database: 09999X9999/X"), logs("error"))
    assertEquals(List("970002 3 3"), stored)
  }

  @Test def importsAMeasureWhoseProducerCodeHasTenCharactersThenTheNextStation(): Unit = {
    update("""DELETE FROM mesures_piezometrie WHERE codestation = 923101; DELETE FROM piezometers WHERE id = 923101 OR code = '09993X0001';
      INSERT INTO piezometers (id, code) VALUES (923101, '09993X0001')""")
    controller.executeWrapper(INTEGRATION_ALVORIA_PIEZOMETRY, message(param("09993X0001/F"), param("03245X0102/P1")))
    assertEquals(1, count("SELECT count(*) FROM mesures_piezometrie WHERE codestation = 923101"))
    assertEquals(List("970002 3 3"), stored)
    // The ten-character value is the producer siret carried by the measure, and exactly one
    // contributor row must hold it after the import.
    assertEquals(1, count("SELECT count(*) FROM contributors WHERE siret = '1234567890'"))
  }

  @Test def importsTheQualityAnalysesOfAStationWithFiveInOneSample(): Unit = {
    // Try lets the test go on even if dropping the per-station analyses table fails, so the import
    // builds that table afresh.
    Try(update("DROP TABLE IF EXISTS analyses_04815X0001"))
    update(s"""DELETE FROM job_logs WHERE job_execution_id = $job;
      DELETE FROM qualitometres_points_operations WHERE codequalitometre = 970011; DELETE FROM prelevements WHERE codequalitometre = 970011;
      DELETE FROM qualitometres WHERE codequalitometre = 970011 OR codebss = '04815X0001';
      INSERT INTO qualitometres (codequalitometre, codebss) VALUES (970011, '04815X0001')""")
    // The station is requested as BSS001AAAA while the database holds it as 04815X0001, so the
    // counts below match only if the import links the two codes.
    val run = Json.obj("jobExecutionId" -> job, "filters" -> Seq("""{"selectStationsMode":"codesMode","dataIntegration":"dataIntegration","stationCodes":["BSS001AAAA"]}"""))
    controller.executeWrapper(INTEGRATION_ALVORIA_QUALITY, run)
    assertEquals(2, count("SELECT count(*) FROM qualitometres_points_operations WHERE codequalitometre = 970011"))
    assertEquals(8, count("SELECT count(*) FROM analyses_04815X0001"))

    controller.executeWrapper(INTEGRATION_ALVORIA_QUALITY, run)
    assertEquals(8, count("SELECT count(*) FROM analyses_04815X0001"))
    assertTrue(logs("error").isEmpty)
  }
}
