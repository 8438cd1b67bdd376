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

  private def stored(station: Int): List[String] =
    strings(s"SELECT typemesure || ' ' || count(*) FROM mesures_hydrometrie WHERE codestation = $station GROUP BY typemesure ORDER BY typemesure")

  @Before def clean(): Unit = update(s"""DELETE FROM job_logs WHERE job_execution_id = $job;
    DELETE FROM mesures_hydrometrie WHERE codestation IN (910301, 910302);
    DELETE FROM stations_hydro WHERE codestation IN (910301, 910302);
    INSERT INTO stations_hydro (codestation, codehydro) VALUES (910301, 'Y000000001'), (910302, 'Y000000002')""")

  @Test def importsHeightsAndFlowsOverPagesThenOnlyNewerOnes(): Unit = {
    run("Y000000001")
    assertEquals(List("4 3", "5 2"), stored(910301))
    update("DELETE FROM mesures_hydrometrie WHERE codestation = 910301 AND date = (SELECT max(date) FROM mesures_hydrometrie WHERE codestation = 910301 AND typemesure = 4)")
    run("Y000000001")
    assertEquals(List("4 3", "5 2"), stored(910301))
    assertEquals(List("3 measures integrated.", "2 measures integrated.", "1 measures integrated.", "0 measures integrated."),
      strings(s"SELECT value FROM job_logs WHERE job_execution_id = $job AND state = 'success' ORDER BY id"))
  }

  @Test def resolvesASiteCodeThroughTheReferential(): Unit = {
    run("Y0000000")
    assertEquals(List("4 1", "5 1"), stored(910302))
  }

  @Test def logsAnUnknownStation(): Unit = {
    run("Y999999999")
    assertEquals(List("Station not found in database: Y999999999"),
      strings(s"SELECT value FROM job_logs WHERE job_execution_id = $job AND state = 'error'"))
  }
}
