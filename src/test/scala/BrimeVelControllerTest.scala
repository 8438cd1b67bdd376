/*
 * Tests the BrimeVel import both through its message route and by calling its station and
 * operation methods directly. It checks the station, watermass, city, contributor, parameter and
 * analysis rows that result. Each test first removes one station and everything attached to it,
 * then runs the import and reads the results back with SQL. The first test runs twice to show that
 * operations are stored only once.
 */
import TestApp._
import brimeVel.controller.BrimeVelController
import brimeVel.domain.input.{BrimeVelAnalysisInput, BrimeVelOperationInput, BrimeVelStationInput}
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.Json

import scala.util.Try

class BrimeVelControllerTest {
  private def controller = instance[BrimeVelController]

  private def clean(code: String, job: Long): Unit = {
    // The analyses table is named after the station code. Try keeps a failed drop from stopping
    // the cleanup.
    Try(update(s"DROP TABLE IF EXISTS analyses_$code"))
    // Child rows go first because every subquery finds the station by its code, which stops
    // working once the qualitometres row is deleted.
    update(s"""DELETE FROM qualitometres_points_operations WHERE codequalitometre IN (SELECT codequalitometre FROM qualitometres WHERE codebss = '$code');
      DELETE FROM prelevements WHERE codequalitometre IN (SELECT codequalitometre FROM qualitometres WHERE codebss = '$code');
      DELETE FROM qualitometer_points WHERE codequalitometre IN (SELECT codequalitometre FROM qualitometres WHERE codebss = '$code');
      DELETE FROM station_watermasses WHERE codequalitometre IN (SELECT codequalitometre FROM qualitometres WHERE codebss = '$code');
      DELETE FROM qualitometres WHERE codebss = '$code'; DELETE FROM job_logs WHERE job_execution_id = $job""")
  }

  private def run(code: String, job: Long): Unit = controller.executeWrapper("integration.surface.qualitometer",
    Json.obj("jobExecutionId" -> job, "parameters" -> Seq(code), "dataTypes" -> Seq("stationIntegration", "dataIntegration")))

  /**
   * The subquery with = expects at most one station per code; a second match would make the query
   * fail.
   */
  private def rows(table: String, code: String): Int =
    count(s"SELECT count(*) FROM $table WHERE codequalitometre = (SELECT codequalitometre FROM qualitometres WHERE codebss = '$code')")

  /**
   * Prefixing each value with its state lets callers test for an error with startsWith, or match
   * an exact warning line.
   */
  private def logs(job: Long): List[String] = strings(s"SELECT state || ' ' || value FROM job_logs WHERE job_execution_id = $job ORDER BY id")

  @Test def importsAStationWithItsOperationsOnce(): Unit = {
    val code = "06000100"
    clean(code, 940001)
    run(code, 940001)
    assertEquals(List("La Rivière à Amont 44109 FRGR0001"), strings(s"""SELECT nom || ' ' || commune || ' ' || codemassedeau FROM qualitometres q
      JOIN station_watermasses w ON w.codequalitometre = q.codequalitometre WHERE codebss = '$code'"""))
    // The city 44109 is stored with its own code between angle brackets as its name.
    assertEquals(List("<44109>"), strings("SELECT nom FROM cities WHERE code = '44109'"))
    assertEquals(2, rows("qualitometres_points_operations", code))
    assertEquals(2, rows("prelevements", code))
    assertEquals(5, count(s"SELECT count(*) FROM analyses_$code"))

    run(code, 940001)
    assertEquals(2, rows("qualitometres_points_operations", code))
    assertEquals(2, rows("prelevements", code))
    assertEquals(5, count(s"SELECT count(*) FROM analyses_$code"))
    assertFalse(logs(940001).exists(_.startsWith("error")))
  }

  @Test def fallsBackOnTheNorsavoServiceThenLogsAnUnknownStation(): Unit = {
    Seq("06000200", "05999999").foreach(clean(_, 940002))
    // Only station data is requested. 06000200 must be created with projection 4326, while
    // 05999999 is logged as a warning and stored nowhere.
    controller.executeWrapper("integration.surface.qualitometer", Json.obj("jobExecutionId" -> 940002,
      "parameters" -> Seq("06000200", "05999999"), "dataTypes" -> Seq("stationIntegration")))
    assertEquals(List("Le Ruisseau à Aval 4326"), strings("SELECT nom || ' ' || projection FROM qualitometres WHERE codebss = '06000200'"))
    assertEquals(0, count("SELECT count(*) FROM qualitometres WHERE codebss = '05999999'"))
    assertTrue(logs(940002).contains("warning Station not found"))
  }

  @Test def storesContributorsReferentialsAndTheMainValuesOfEachOperation(): Unit = {
    val (code, job) = ("TSTBV1", 940003L)
    clean(code, job)
    // Removing the producer, the laboratory and parameter 1301 forces insertBrimeVel to create all
    // three.
    update("DELETE FROM contributors WHERE siret = '12345678901234' OR norsavo = 'LAB77'; DELETE FROM analyses_parametres WHERE code = '1301'")
    // .get throws if no id comes back, which fails the test before any operation is inserted.
    val id = controller.createOrUpdateQualitometer(BrimeVelStationInput(code).toQualitometer(0, Some(job), None, Some(1)), Some(job)).get
    val date = new DateTime(2020, 5, 4, 10, 30)
    def analysis(status: Int) = BrimeVelAnalysisInput("1301", measureDate = Some(date), measure = Some(12.5), unitCode = Some("27"),
      producerCode = Some("12345678901234"), laboratoryCode = Some("LAB77"), laboratoryName = Some("Labo"), statusCode = Some(status))
    // There are three analyses of parameter 1301 on the same date, with statuses 2, 2 and 3. The
    // checks below expect one operation with status 2 and a single analysis row.
    controller.insertBrimeVel(Seq(BrimeVelOperationInput(date, analysis = Some(Seq(analysis(2), analysis(2), analysis(3))))),
      code, id, Some(job), purge = false)

    // count reads the first integer of the result, so here it returns the contributor id rather
    // than a number of rows.
    val producer = count("SELECT id FROM contributors WHERE siret = '12345678901234'")
    val labo = count("SELECT id FROM contributors WHERE norsavo = 'LAB77' AND nom = 'Labo'")
    assertEquals(List("[1301]"), strings("SELECT nom FROM analyses_parametres WHERE code = '1301'"))
    assertEquals(List(s"$producer 2"), strings(s"SELECT codeproducteur::int || ' ' || statut::int FROM qualitometres_points_operations WHERE codequalitometre = $id"))
    assertEquals(List(s"$labo"), strings(s"SELECT codelaboprincipal::int::text FROM prelevements WHERE codequalitometre = $id"))
    assertEquals(1, count(s"SELECT count(*) FROM analyses_$code WHERE codeparametre = '1301' AND codeunite = '27'"))
  }
}
