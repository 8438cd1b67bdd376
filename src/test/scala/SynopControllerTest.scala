import TestApp._
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting.INTEGRATION_SYNOP
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.Json
import synop.controller.SynopController

class SynopControllerTest {
  private val job = 910101L
  private val measures = "SELECT count(*) FROM mesures_pluviometrie m JOIN pluviometres p ON p.codepluviometre = m.codestation WHERE p.identifiant"

  private def run(): Unit = instance[SynopController].executeWrapper(INTEGRATION_SYNOP, Json.obj("jobExecutionId" -> job, "user" -> "test"))

  @Test def createsOrUpdatesTheStationsThenImportsOnlyNewerMeasures(): Unit = {
    update(s"""DELETE FROM job_logs WHERE job_execution_id = $job;
      DELETE FROM mesures_pluviometrie WHERE codestation IN (SELECT codepluviometre FROM pluviometres WHERE identifiant LIKE 'SYN%');
      DELETE FROM pluviometres WHERE identifiant LIKE 'SYN%';
      INSERT INTO pluviometres (codepluviometre, identifiant, nom) VALUES (910101, 'SYN01', 'old name')""")
    run()
    assertEquals(List("SYN01 Synop", "SYN02 Synop", "SYN03 Synop"), strings("SELECT identifiant || ' ' || nom FROM pluviometres WHERE identifiant LIKE 'SYN%' ORDER BY identifiant"))
    assertEquals(3, count(s"$measures = 'SYN01'"))
    assertEquals(2, count(s"$measures = 'SYN02'"))
    assertEquals(List("SYN03"), strings(s"SELECT station FROM job_logs WHERE job_execution_id = $job AND state = 'nothingToDo'"))

    // the last measure is missing and an older one changed: only the last one comes back
    update("""DELETE FROM mesures_pluviometrie WHERE codestation = 910101 AND date = (SELECT max(date) FROM mesures_pluviometrie WHERE codestation = 910101);
      UPDATE mesures_pluviometrie SET valeur = 99 WHERE codestation = 910101""")
    run()
    assertEquals(3, count(s"$measures = 'SYN01'"))
    assertEquals(2, count("SELECT count(*) FROM mesures_pluviometrie WHERE codestation = 910101 AND valeur = 99"))
    assertEquals(2, count(s"$measures = 'SYN02'"))
  }
}
