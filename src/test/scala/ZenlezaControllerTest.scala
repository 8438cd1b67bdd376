/*
 * Runs the Zenleza import for rain gauge IT0001 and hydrometric station IT0002 under one job
 * execution and checks the stations, the measures and the job logs. The rain gauge is created by
 * the import, while the hydrometric station must already exist. A second run without cleaning
 * shows through its logs that nothing new is stored. An unknown hydrometric station must be logged
 * as an error.
 */
import TestApp._
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting.INTEGRATION_ZENLEZA
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.Json
import zenleza.controller.ZenlezaController

class ZenlezaControllerTest {
  private val job = 910201L

  /**
   * Each station becomes its own parameters string, {"station": code}.
   */
  private def run(stations: String*): Unit = instance[ZenlezaController].executeWrapper(INTEGRATION_ZENLEZA,
    Json.obj("jobExecutionId" -> job, "user" -> "test", "parameters" -> stations.map(s => Json.obj("station" -> s).toString)))

  /**
   * Lines of station and logged value for one state, in the order the logs were written.
   */
  private def logs(state: String): List[String] =
    strings(s"SELECT station || ' ' || value FROM job_logs WHERE job_execution_id = $job AND state = '$state' ORDER BY id")

  /**
   * Removes the execution's logs, both stations and all their measures.
   */
  private def clean(): Unit = update(s"""DELETE FROM job_logs WHERE job_execution_id = $job;
    DELETE FROM mesures_pluviometrie WHERE codestation IN (SELECT codepluviometre FROM pluviometres WHERE identifiant = 'IT0001');
    DELETE FROM pluviometres WHERE identifiant = 'IT0001';
    DELETE FROM mesures_hydrometrie WHERE codestation = 910201;
    DELETE FROM stations_hydro WHERE codestation = 910201 OR codehydro = 'IT0002'""")

  @Test def importsTheRainGaugeAndTheHydrometricStation(): Unit = {
    clean()
    // The hydrometric station is created here beforehand; without it the import logs the error
    // checked in the last test.
    update("INSERT INTO stations_hydro (codestation, codehydro) VALUES (910201, 'IT0002')")
    run("IT0001", "IT0002")
    assertEquals(List("Genova Centro Funzionale IT 3"), strings("""SELECT p.nom || ' ' || p.codepays || ' ' || count(*) FROM pluviometres p
      JOIN mesures_pluviometrie m ON m.codestation = p.codepluviometre WHERE p.identifiant = 'IT0001' GROUP BY p.nom, p.codepays"""))
    // Measure type 4 gets two values and type 5 one.
    assertEquals(List("4 2", "5 1"), strings("SELECT typemesure || ' ' || count(*) FROM mesures_hydrometrie WHERE codestation = 910201 GROUP BY typemesure ORDER BY typemesure"))
    assertEquals(List("IT0001 No measures found for station IT0001", "IT0001 No measures found for station IT0001",
      "IT0002 No measures found for station IT0002"), logs("nothingToDo"))

    run("IT0001", "IT0002")
    // Logs accumulate over both runs in id order; the second word of each line is the start of the
    // value. The first run gives 3, 2 and 1, and the rerun gives 0 three times.
    assertEquals(List("3", "2", "1", "0", "0", "0"), logs("success").map(_.split(' ')(1)))
  }

  @Test def logsAnUnknownHydrometricStation(): Unit = {
    clean()
    run("IT0002")
    // distinct, because the same error line may be written more than once.
    assertEquals(List("IT0002 Hydrometric station not found in database: IT0002"), logs("error").distinct)
  }
}
