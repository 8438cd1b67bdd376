/*
 * Imports Lorvonor XML files from a test folder, picked by a file mask. It checks the samples,
 * analyses, stations, processed files and error logs that each file produces.
 */
import TestApp._
import XmlImports._
import lorvonor.controller.LorvonorController
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.Json

class LorvonorControllerTest {
  private val code = "TSTLOR1"

  /**
   * Defaults to the mask for result files. dataTypes is handed to message as varargs.
   */
  private def run(execution: Long, path: String, filter: String = "LORVONOR*.xml", dataTypes: Seq[String] = Nil): Unit = instance[LorvonorController].executeWrapper(
    "integration.import.lorvonor", message(execution, path, Json.obj("directory" -> "", "filter" -> filter), dataTypes: _*))

  private def errors(execution: Long): Int = count(s"SELECT count(*) FROM job_logs WHERE job_execution_id = $execution AND state = 'error'")

  @Test def importsBothSamplesOfAResultFileOnceAndRecordsIt(): Unit = {
    clean(Seq(code), 970101L -> 97101)
    val path = folder("lorvonor1", "lorvonor/LORVONOR_two.xml")
    run(970101, path)
    assertEquals(2, rows("qualitometres_points_operations", code))
    assertEquals(2, rows("prelevements", code))
    assertEquals(List("1301=18.4", "1301=9.8", "1340=12.5"), analyses(code))
    assertEquals(List("LORVONOR_two.xml"), processed(970101))

    // Operations already stored on the same dates are not inserted again.
    run(970101, path)
    assertEquals(2, rows("qualitometres_points_operations", code))
    assertEquals(3, count(s"SELECT count(*) FROM analyses_$code"))
  }

  @Test def aStationFileFoundByAMaskEndingInAStarCreatesItsStationsUnderA13CharacterCode(): Unit = {
    clean(Seq("00000TST_LOR2"), 970102L -> 97102)
    // The folder holds a station file and a result file, and the mask LORVONOR_S* picks only the
    // station file.
    run(970102, folder("lorvonor2", "lorvonor/LORVONOR_STQ_one.xml", "lorvonor/LORVONOR_two.xml"), "LORVONOR_S*")
    assertEquals(List("La Lorvonor au gué 652310"), strings("SELECT nom || ' ' || x FROM qualitometres WHERE codebss = '00000TST_LOR2'"))
    assertEquals(List("LORVONOR_STQ_one.xml"), processed(970102))
  }

  @Test def eachResultBlockUpdatesItsStationFromItsStationNodeAndImportsItsPhysicoChemicalSamples(): Unit = {
    clean(Seq("TSTLOR3"), 924010L -> 92410)
    // The station exists beforehand with the name old, so the check below shows that the import
    // overwrote it.
    update("INSERT INTO qualitometres (codequalitometre, codebss, nom) VALUES ((SELECT coalesce(max(codequalitometre), 0) + 1 FROM qualitometres), 'TSTLOR3', 'old')")
    run(924010, folder("lorvonor924a", "lorvonor/LORVONOR_pc.xml"), "LORVONOR_pc.xml", Seq("stationIntegration"))
    // concat skips a null x, where || would turn the whole line null.
    assertEquals(List("La Lorvonor au pont 652400"), strings("SELECT concat(nom, ' ', x) FROM qualitometres WHERE codebss = 'TSTLOR3'"))
    assertEquals(2, rows("prelevements", "TSTLOR3"))
    // This file must log one error while both of its samples are still stored.
    assertEquals(1, errors(924010))
  }

  @Test def aStationFileGoesOnPastAStationWithoutCode(): Unit = {
    clean(Seq("00000TST_LOR4"), 924011L -> 92411)
    run(924011, folder("lorvonor924b", "lorvonor/LORVONOR_STQ_two.xml"), "LORVONOR_STQ_two.xml")
    assertEquals(List("La Lorvonor au moulin"), strings("SELECT nom FROM qualitometres WHERE codebss = '00000TST_LOR4'"))
    // The station without a code logs one error, and the file goes on to create the next station.
    assertEquals(1, errors(924011))
  }
}
