/*
 * Imports hydrometric measures for one station and checks the count per measure type and the logs.
 * @Before resets the station under a fixed id before each test.
 */
import TestApp._
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting.INTEGRATION_HYDRO
import ixtedor.controller.IxtedorController
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json.Json

class IxtedorControllerTest {
  private val job = 910301L

  private def run(station: String): Unit = instance[IxtedorController].executeWrapper(INTEGRATION_HYDRO,
    Json.obj("jobExecutionId" -> job, "user" -> "test", "parameters" -> Seq(Json.obj("station" -> station).toString)))

  /**
   * Gives one line per measure type, as type and count, so "4 4" means four measures of type 4.
   */
  private def stored: List[String] =
    strings("SELECT typemesure || ' ' || count(*) FROM mesures_hydrometrie WHERE codestation = 910301 GROUP BY typemesure ORDER BY typemesure")

  private def logs(state: String): List[String] =
    strings(s"SELECT value FROM job_logs WHERE job_execution_id = $job AND state = '$state' ORDER BY id")

  @Before def clean(): Unit = update(s"""DELETE FROM job_logs WHERE job_execution_id = $job;
    DELETE FROM mesures_hydrometrie WHERE codestation = 910301;
    DELETE FROM stations_hydro WHERE codestation = 910301 OR codehydro = 'M530001010';
    INSERT INTO stations_hydro (codestation, codehydro) VALUES (910301, 'M530001010')""")

  @Test def importsHeightsAndFlowsOverPagesThenOnlyNewerOnes(): Unit = {
    run("M530001010")
    assertEquals(List("4 4", "5 2"), stored)
    // Deleting only the latest type 4 measure leaves a gap that the second run must fill.
    update("DELETE FROM mesures_hydrometrie WHERE codestation = 910301 AND date = (SELECT max(date) FROM mesures_hydrometrie WHERE typemesure = 4 AND codestation = 910301)")
    run("M530001010")
    assertEquals(List("4 4", "5 2"), stored)
    // The first run logs 4 and 2, the count of each type. The second logs 1 and 0 and brings back
    // only the deleted row.
    assertEquals(List("4 measures integrated.", "2 measures integrated.", "1 measures integrated.", "0 measures integrated."), logs("success"))
  }

  @Test def resolvesASiteCodeThroughTheReferential(): Unit = {
    // An eight-character site code must resolve to the ten-character code stored for 910301.
    run("M5300010")
    assertEquals(List("4 4", "5 2"), stored)
  }

  @Test def logsAnUnknownStation(): Unit = {
    update("DELETE FROM stations_hydro WHERE codestation = 910301")
    run("M530001010")
    assertEquals(List("Station not found in database: M530001010"), logs("error"))
  }
}
