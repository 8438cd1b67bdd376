/*
 * Runs the SYNOP rainfall import for stations 07130 and 07222 and checks the rain gauges and
 * measures it stores. An existing gauge must get its new name and keep its code 910101, and a
 * missing one must be created. A rerun must bring back only measures newer than the last one
 * stored and must leave changed older ones alone. Each check of the measures reads one line per
 * station, built by stored.
 */
import TestApp._
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting.INTEGRATION_SYNOP
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.Json
import synop.controller.SynopController

class SynopControllerTest {
  private val job = 910101L
  private val stations = "('07130', '07222')"

  private def run(): Unit = instance[SynopController].executeWrapper(INTEGRATION_SYNOP, Json.obj("jobExecutionId" -> job, "user" -> "test"))

  /**
   * One line per station: identifier, number of measures and their sum, sorted by identifier.
   */
  private def stored: List[String] = strings(s"""SELECT p.identifiant || ' ' || count(m.date) || ' ' || sum(m.valeur) FROM pluviometres p
    JOIN mesures_pluviometrie m ON m.codestation = p.codepluviometre WHERE p.identifiant IN $stations GROUP BY p.identifiant ORDER BY 1""")

  @Test def createsOrUpdatesTheStationsThenImportsOnlyNewerMeasures(): Unit = {
    // Clears both stations and their measures, then recreates 07130 under code 910101 with a name
    // the import must replace.
    update(s"""DELETE FROM job_logs WHERE job_execution_id = $job;
      DELETE FROM mesures_pluviometrie WHERE codestation IN (SELECT codepluviometre FROM pluviometres WHERE identifiant IN $stations);
      DELETE FROM pluviometres WHERE identifiant IN $stations OR codepluviometre = 910101;
      INSERT INTO pluviometres (codepluviometre, identifiant, nom) VALUES (910101, '07130', 'old name')""")
    run()
    assertEquals(List("07130 RENNES-ST JACQUES 910101", "07222 NANTES-BOUGUENAIS"),
      strings(s"SELECT identifiant || ' ' || nom || (CASE WHEN codepluviometre = 910101 THEN ' 910101' ELSE '' END) FROM pluviometres WHERE identifiant IN $stations ORDER BY 1"))
    assertEquals(List("07130 3 5.8", "07222 2 10.2"), stored)

    // the last measure is missing and an older one changed: only the last one comes back
    update("""DELETE FROM mesures_pluviometrie WHERE codestation = 910101 AND date = (SELECT max(date) FROM mesures_pluviometrie WHERE codestation = 910101);
      UPDATE mesures_pluviometrie SET valeur = 10 WHERE codestation = 910101""")
    run()
    // Worked numbers: 07130 first stored 3 measures summing to 5.8. After the latest is deleted,
    // the other two are set to 10, giving 20. The rerun restores the third (24.6 − 20 = 4.6) and
    // leaves the older two at 10, so the count is 3 again.
    assertEquals(List("07130 3 24.6", "07222 2 10.2"), stored)
  }
}
