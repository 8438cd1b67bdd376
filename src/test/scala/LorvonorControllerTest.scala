import TestApp._
import XmlImports._
import lorvonor.controller.LorvonorController
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.Json

class LorvonorControllerTest {
  private val code = "TSTLOR1"

  private def run(execution: Long, path: String, filter: String = "LORVONOR*.xml"): Unit = instance[LorvonorController].executeWrapper(
    "integration.import.lorvonor", message(execution, path, Json.obj("directory" -> "", "filter" -> filter)))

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
    run(970102, folder("lorvonor2", "lorvonor/LORVONOR_STQ_one.xml", "lorvonor/LORVONOR_two.xml"), "LORVONOR_S*")
    assertEquals(List("La Lorvonor au gué 652310"), strings("SELECT nom || ' ' || x FROM qualitometres WHERE codebss = '00000TST_LOR2'"))
    assertEquals(List("LORVONOR_STQ_one.xml"), processed(970102))
  }
}
