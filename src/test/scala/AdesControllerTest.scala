/*
 * Integration tests of the ADES jobs, built on the instance, update, strings and count helpers
 * imported from TestApp. Each test first removes what an earlier run left for its station codes
 * and job id. It then runs a job or an import and checks the stored rows and job logs through SQL.
 * The distinct job ids 980001, 980002, 980003 and 923101 keep each test's logs and cleanup apart.
 */
import TestApp._
import ades.controller.{AdesController, AdesFilter}
import ades.controller.quality.AdesQualityStationImport
import ades.dao.piezometry.MaxDataDao
import ades.model.Bss
import ades.model.sies.Measure
import constant.IntegrationType.STATION_INTEGRATION
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.{JsValue, Json}

class AdesControllerTest {
  /**
   * Builds the job message the controllers parse. The single filter, holding the station codes and
   * network -1000, is encoded as a JSON string inside the filters array, and dataTypes defaults to
   * empty.
   */
  private def message(job: Long, codes: Seq[String], dataTypes: Seq[String] = Seq()): JsValue = Json.obj("jobExecutionId" -> job,
    "user" -> "test", "dataTypes" -> dataTypes, "filters" -> Seq(Json.obj("stationCodes" -> codes, "selectedNetwork" -> -1000).toString))

  /**
   * Returns a subquery rather than a value, so cleanup and checks can refer to a station whether
   * or not its row exists; with no row, the deletes below match nothing.
   */
  private def id(code: String): String = s"(SELECT codequalitometre FROM qualitometres WHERE codebss = '$code')"

  /**
   * Deletes the dependent rows before the qualitometres row and drops the station's own analyses
   * table, so a rerun starts from a state with no trace of the code or the job.
   */
  private def clean(code: String, job: Long): Unit = update(s"""DROP TABLE IF EXISTS analyses_$code;
    DELETE FROM qualitometres_points_operations WHERE codequalitometre = ${id(code)};
    DELETE FROM prelevements WHERE codequalitometre = ${id(code)};
    DELETE FROM station_networks WHERE id_station = ${id(code)}; DELETE FROM station_contributors WHERE station_id = ${id(code)};
    DELETE FROM qualitometres WHERE codebss = '$code'; DELETE FROM job_logs WHERE job_execution_id = $job""")

  /**
   * Returns each log as its state, a space and its value, in insertion order, so tests can match
   * an exact message or a prefix such as error.
   */
  private def logs(job: Long): List[String] = strings(s"SELECT state || ' ' || value FROM job_logs WHERE job_execution_id = $job ORDER BY id")

  @Test def importsANewStationAndTheNewSamplesOfAKnownOne(): Unit = {
    Seq("09991X0001", "09991X0002").foreach(clean(_, 980001))
    // Creates the known station with the next free id and one earlier operation, so the job must
    // treat 09991X0002 as existing.
    update("INSERT INTO qualitometres (codequalitometre, codebss) SELECT coalesce(max(codequalitometre), 0) + 1, '09991X0002' FROM qualitometres")
    update(s"INSERT INTO qualitometres_points_operations (codequalitometre, codeoperation, datedebut) VALUES (${id("09991X0002")}, 1, '2023-01-01')")
    // Both codes are sent in one filter, one with a /P suffix and one bare, together with the
    // dataAddLastData data type.
    instance[AdesController].executeWrapper("integration.ades.siq", message(980001, Seq("09991X0001/P", "09991X0002"), Seq("dataAddLastData")))

    assertEquals(List("Forage des Essarts 99901 P"), strings("SELECT nom || ' ' || commune || ' ' || designation FROM qualitometres WHERE codebss = '09991X0001'"))
    // Network -1000 has no codesandre, so its codereseau shows as text, ordered before the
    // station's other network.
    assertEquals(List("-1000", "0400000901"), strings(s"""SELECT coalesce(r.codesandre, r.codereseau::text) FROM station_networks s
      JOIN reseaux r ON r.codereseau = s.id_network WHERE s.id_station = ${id("09991X0001")} ORDER BY r.codereseau"""))
    assertEquals(List("2023-03-14", "2024-02-20"), strings(s"SELECT datedebut::date::text FROM qualitometres_points_operations WHERE codequalitometre = ${id("09991X0001")} ORDER BY 1"))
    assertEquals(3, count("SELECT count(*) FROM analyses_09991X0001"))
    // The known station is not described again; only its samples after the last stored operation are added.
    assertEquals(0, count("SELECT count(*) FROM qualitometres WHERE codebss = '09991X0002' AND nom IS NOT NULL"))
    // The operation inserted before the run is kept and exactly one later operation is added.
    assertEquals(List("2023-01-01", "2024-06-11"), strings(s"SELECT datedebut::date::text FROM qualitometres_points_operations WHERE codequalitometre = ${id("09991X0002")} ORDER BY 1"))
    assertEquals(List("9.4"), strings("SELECT resultat::text FROM analyses_09991X0002"))
    assertFalse(logs(980001).exists(_.startsWith("error")))
  }

  @Test def importsEachStationOfOneCallUnderItsOwnCodeWithOrWithoutProjection(): Unit = {
    val codes = Seq("09991X0002", "09991X0003")
    codes.foreach(clean(_, 923101))
    // Imports both stations in one call; the first check is that each result keeps the code asked
    // for, in input order.
    val imported = instance[AdesQualityStationImport].manageQualitometerStations(codes.map(c => Bss(c, Some(c), None)), 923101,
      Some(STATION_INTEGRATION), "test", Seq(), AdesFilter())
    assertEquals(codes, imported.map(_.wantedCode))
    // coalesce shows '-' for a null projection, so the second station must be stored without one
    // while the first has 26.
    assertEquals(List("09991X0002 Puits du Moulin 26", "09991X0003 Puits des Landes -"), strings(
      "SELECT codebss || ' ' || nom || ' ' || coalesce(projection::text, '-') FROM qualitometres WHERE codebss IN ('09991X0002', '09991X0003') ORDER BY 1"))
  }

  @Test def stopsWhenTheServiceDoesNotAnswer(): Unit = {
    clean("09991X0001", 980002)
    // The unknown 09991X0099/X comes first and the job stops on it, so the known 09991X0001 after
    // it must never be stored.
    instance[AdesController].executeWrapper("integration.ades.siq", message(980002, Seq("09991X0099/X", "09991X0001/P")))
    assertTrue(logs(980002).contains("error ADES ws unavailable, please contact ADES support. Stopping job..."))
    assertEquals(0, count("SELECT count(*) FROM qualitometres WHERE codebss = '09991X0001'"))
  }

  /**
   * Adds piezometer 999201 only if it is missing and drops its measure table, so each run starts
   * from the single level inserted below.
   */
  private def cleanPiezometer(job: Long): Unit = update(s"""DROP TABLE IF EXISTS pz_09992X0001; DELETE FROM job_logs WHERE job_execution_id = $job;
    INSERT INTO piezometers (id, code) VALUES (999201, '09992X0001') ON CONFLICT DO NOTHING""")

  @Test def addsOnlyTheMeasuresAfterTheLastStoredOne(): Unit = {
    cleanPiezometer(980003)
    // Stores one level of 99 at noon on the first day, so the job must keep only the measures
    // dated after it.
    instance[MaxDataDao].insert("09992X0001", Seq(Measure(new DateTime(2024, 1, 1, 0, 0), new DateTime(1970, 1, 1, 12, 0), Some(99.0))))
    val levels = "SELECT datecreation::date || ' ' || heure::time || ' ' || valeur FROM pz_09992X0001 ORDER BY datecreation, heure"
    val expected = List("2024-01-01 12:00:00 99", "2024-01-02 00:00:00 21.52", "2024-01-03 00:00:00 21.47")
    instance[AdesController].executeWrapper("integration.ades.sies", message(980003, Seq("09992X0001/P")))
    assertEquals(expected, strings(levels))
    // A second run must change nothing, since every fetched measure now falls at or before the
    // last stored one.
    instance[AdesController].executeWrapper("integration.ades.sies", message(980003, Seq("09992X0001/P")))
    assertEquals(expected, strings(levels))
  }
}
