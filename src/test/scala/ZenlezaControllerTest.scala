import TestApp._
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting.INTEGRATION_ZENLEZA
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.Json
import zenleza.controller.ZenlezaController

class ZenlezaControllerTest {
  private val job = 910201L

  private def run(stations: String*): Unit = instance[ZenlezaController].executeWrapper(INTEGRATION_ZENLEZA,
    Json.obj("jobExecutionId" -> job, "user" -> "test", "parameters" -> stations.map(s => Json.obj("station" -> s).toString)))

  private def logs(state: String): List[String] =
    strings(s"SELECT station FROM job_logs WHERE job_execution_id = $job AND state = '$state' ORDER BY id")

  @Test def importsTheRainGaugeAndTheHydrometricStation(): Unit = {
    update(s"""DELETE FROM job_logs WHERE job_execution_id = $job;
      DELETE FROM mesures_pluviometrie WHERE codestation IN (SELECT codepluviometre FROM pluviometres WHERE identifiant = 'ZENR1');
      DELETE FROM pluviometres WHERE identifiant = 'ZENR1';
      DELETE FROM mesures_hydrometrie WHERE codestation = 910201;
      DELETE FROM stations_hydro WHERE codestation = 910201;
      INSERT INTO stations_hydro (codestation, codehydro) VALUES (910201, 'ZENH1')""")
    run("ZENR1", "ZENH1")
    assertEquals(List("Zenleza IT"), strings("SELECT nom || ' ' || codepays FROM pluviometres WHERE identifiant = 'ZENR1'"))
    assertEquals(2, count("SELECT count(*) FROM mesures_pluviometrie m JOIN pluviometres p ON p.codepluviometre = m.codestation WHERE p.identifiant = 'ZENR1'"))
    assertEquals(List("4 2", "5 1"), strings("SELECT typemesure || ' ' || count(*) FROM mesures_hydrometrie WHERE codestation = 910201 GROUP BY typemesure ORDER BY typemesure"))
    assertEquals(List("ZENR1", "ZENR1", "ZENH1"), logs("nothingToDo"))

    run("ZENR1", "ZENH1")
    assertEquals(List("0 measures integrated.", "0 measures integrated.", "0 measures integrated."),
      strings(s"SELECT value FROM job_logs WHERE job_execution_id = $job AND state = 'success' ORDER BY id").drop(3))
  }

  @Test def logsAnUnknownHydrometricStation(): Unit = {
    update(s"DELETE FROM job_logs WHERE job_execution_id = $job; DELETE FROM stations_hydro WHERE codehydro = 'ZENH1'")
    run("ZENH1")
    assertEquals(List("ZENH1", "ZENH1"), logs("error"))
  }
}
