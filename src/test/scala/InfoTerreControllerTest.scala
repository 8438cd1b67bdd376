/*
 * Imports InfoTerre boreholes by department and by BSS code, then checks the installations created
 * and the summary each run logs.
 */
import TestApp._
import infoTerre.InfoTerreController
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.Json

class InfoTerreControllerTest {
  private val job = 990001L

  private def run(filter: String): Unit = instance[InfoTerreController].executeWrapper("integration.infoterre.borehole",
    Json.obj("jobExecutionId" -> job, "filters" -> Seq(filter)))

  private def installations(): List[String] = strings(
    "SELECT code || ' ' || nom || ' ' || commune || ' ' || type_installation FROM installations WHERE code LIKE 'BSS00%' ORDER BY code")

  @Test def storesTheBoreholesOfADepartmentOnce(): Unit = {
    update(s"DELETE FROM installations WHERE code LIKE 'BSS00%'; DELETE FROM job_logs WHERE job_execution_id = $job")
    run("""{"departments":[44]}""")
    val expected = List("BSS001AAAA 04815X0001/P 44109 0", "BSS001AAAB 04815X0002/F 44020 0")
    assertEquals(expected, installations())

    // The second run reads the two department boreholes again plus the two listed codes, 4 in all.
    // Only BSS001BBBB is new, so it creates 1.
    run("""{"departments":[44],"bssCodes":["BSS001AAAA","BSS001BBBB"]}""")
    assertEquals(expected :+ "BSS001BBBB 07548X0009/F 35238 0", installations())
    // Both runs share one execution id, so ordering by id returns their summaries in run order.
    assertEquals(List("2 boreholes read, 2 installations created", "4 boreholes read, 1 installations created"),
      strings(s"SELECT value FROM job_logs WHERE job_execution_id = $job AND state = 'success' ORDER BY id"))
  }
}
