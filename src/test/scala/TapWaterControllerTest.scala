/*
 * Runs the tap-water import by department or town code and checks what it writes. That covers
 * installations, production and distribution units, station links, cities, points with their
 * operations and analyses, and the error logs. The file's own clean removes every row a run can
 * create for the given points and installations, plus the execution's logs. run builds the job
 * message with history purge and both integrations switched on. operations and errors then read
 * back per-date analysis counts and logged errors.
 */
import TestApp._
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.Json
import tap.controller.TapWaterController

import scala.util.Try

class TapWaterControllerTest {
  /**
   * Builds quoted SQL lists, for example Seq("a", "b") gives 'a','b'. It drops each point's
   * analyses table, where a failed drop is swallowed by Try, then deletes the point rows and the
   * installation, unit and link rows with those codes.
   */
  private def clean(job: Long, points: Seq[String], installations: Seq[String]): Unit = {
    val (p, i) = (points.mkString("'", "','", "'"), installations.mkString("'", "','", "'"))
    points.foreach(code => Try(update(s"DROP TABLE IF EXISTS analyses_$code")))
    val ids = s"(SELECT codequalitometre FROM qualitometres WHERE codebss IN ($p))"
    update(s"""DELETE FROM qualitometres_points_operations WHERE codequalitometre IN $ids;
      DELETE FROM prelevements WHERE codequalitometre IN $ids; DELETE FROM qualitometer_points WHERE codequalitometre IN $ids;
      DELETE FROM qualitometres WHERE codebss IN ($p); DELETE FROM station_links WHERE code IN ($i);
      DELETE FROM installations WHERE code IN ($i); DELETE FROM production_units WHERE code IN ($i);
      DELETE FROM distribution_units WHERE code IN ($i); DELETE FROM job_logs WHERE job_execution_id = $job""")
  }

  /** Runs the job on one code of the given type, with station and data integration and history purge. */
  private def run(job: Long, codesType: String, code: String, dates: String = ""): Unit =
    // parameters and filters are each one JSON string inside an array. The optional dates text is
    // spliced into the filter object, so with the default empty value no dates are sent.
    instance[TapWaterController].executeWrapper("integration.tapwater.import", Json.obj("jobExecutionId" -> job,
      "parameters" -> Seq("""{"histoPurge":true}"""),
      "filters" -> Seq(s"""{"codes":["$code"],"codesType":"$codesType","stationTypes":["CAP","TTP","UDI"],
        "stationIntegration":true,"dataIntegration":"dataIntegration"$dates}""")))

  /**
   * One line per operation of the point: its start date and the number of analyses reached through
   * its samples.
   */
  private def operations(code: String): List[String] = strings(s"""SELECT to_char(o.datedebut, 'YYYY-MM-DD') || ' ' || count(a.*)
    FROM qualitometres_points_operations o JOIN prelevements p ON p.codeoperation = o.codeoperation AND p.codequalitometre = o.codequalitometre
    JOIN analyses_$code a ON a.numprelevement = p.numprelevement
    WHERE o.codequalitometre = (SELECT codequalitometre FROM qualitometres WHERE codebss = '$code') GROUP BY o.datedebut ORDER BY o.datedebut""")

  private def errors(job: Long): List[String] = strings(s"SELECT value FROM job_logs WHERE job_execution_id = $job AND state = 'error'")

  @Test def importsADepartmentOverTwoSlicesWithHistoryPurge(): Unit = {
    val job = 955001L
    clean(job, Seq("044000456", "044000301"), Seq("044000123", "044000300"))
    // The city is removed so the check on BOUGUENAIS shows the import created it.
    update("DELETE FROM cities WHERE code = '44020'")
    // 2023-01-01 to 2023-07-01: two 3-month slices, one sampling of the captage point in each
    run(job, "departmentCodes", "44", ""","beginDate":1672531200000,"endDate":1688169600000""")

    assertEquals(List("044000123 CAPTAGE DU MOULIN 0"), strings("SELECT code || ' ' || nom || ' ' || type_installation FROM installations WHERE code = '044000123'"))
    assertEquals(List("USINE DE LA ROCHE"), strings("SELECT nom FROM production_units WHERE code = '044000300'"))
    // Captage 044000123 (type 7) is linked to point 044000456 (type 3), and plant 044000300 (type
    // 5) to point 044000301 (type 3).
    assertEquals(List("044000123 7 044000456 3", "044000300 5 044000301 3"), strings(
      "SELECT concat_ws(' ', code, station_type, linked_code, linked_type) FROM station_links WHERE code IN ('044000123', '044000300') ORDER BY code"))
    assertEquals(List("BOUGUENAIS"), strings("SELECT nom FROM cities WHERE code = '44020'"))
    // The captage point is placed at its town (projection 16), the plant point at its samplings (26).
    assertEquals(List("044000301 SORTIE USINE 44020 8 26", "044000456 ROBINET MAIRIE 44020 0 16"), strings(
      """SELECT concat_ws(' ', codebss, nom, commune, typepoint, projection) FROM qualitometres
         WHERE codebss IN ('044000456', '044000301') ORDER BY codebss"""))
    // The captage point has two analyses on its January sampling and one on its May sampling.
    assertEquals(List("2023-01-17 2", "2023-05-09 1"), operations("044000456"))
    assertEquals(List("2023-03-02 1"), operations("044000301"))
    // A result without parameter code gets the parameter that holds its other-referential code.
    assertEquals(List("[CL2TOT]"), strings("""SELECT p.nom FROM analyses_044000301 a JOIN analyses_parametres p ON p.code = a.codeparametre
      WHERE p.codesiseau = 'CL2TOT'"""))
    // No error may have been logged for the execution.
    assertEquals(List(), errors(job))
  }

  @Test def importsATownInOneCallWithItsDistributionUnit(): Unit = {
    val job = 955002L
    clean(job, Seq("035000778"), Seq("035000777"))
    // No date bounds are passed, so dates keeps its empty default.
    run(job, "townCodes", "35238")
    assertEquals(List("UDI RENNES NORD"), strings("SELECT nom FROM distribution_units WHERE code = '035000777'"))
    assertEquals(List("035000777 6 035000778 3"), strings(
      "SELECT concat_ws(' ', code, station_type, linked_code, linked_type) FROM station_links WHERE code = '035000777'"))
    assertEquals(List("RESERVOIR NORD 7"), strings("SELECT nom || ' ' || typepoint FROM qualitometres WHERE codebss = '035000778'"))
    assertEquals(List("2023-02-14 1"), operations("035000778"))
    assertEquals(List(), errors(job))
  }

  @Test def linksEveryPointOfAnInstallation(): Unit = {
    val job = 925004L
    clean(job, Seq("049000101", "049000102"), Seq("049000100"))
    run(job, "townCodes", "49007")
    // Both points of installation 049000100 must be linked, sorted by code.
    assertEquals(List("049000101", "049000102"), strings("SELECT linked_code FROM station_links WHERE code = '049000100' ORDER BY 1"))
    assertEquals(List(), errors(job))
  }
}
