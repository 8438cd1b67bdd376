import java.nio.file.{Files, Paths}

import TestApp._
import XmlImports._
import ades.dao.rpc.StationDao
import alnebex.controller.AlnebexController
import alnebex.parser.OperationParser
import fr.aquasys.daeau.quality.model.QualitometerPoint
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.Json

class AlnebexControllerTest {
  private val code = "TSTALN1"
  private def controller = instance[AlnebexController]

  // The mask "LABO*" has a single trailing star.
  private def run(execution: Long, path: String, histoPurge: Boolean = false): Unit = controller.executeWrapper("integration.import.alnebex",
    message(execution, path, Json.obj("directory" -> "", "filter" -> "LABO*", "histoPurge" -> histoPurge)))

  private def checkBothSamples(): Unit = {
    assertEquals(2, rows("qualitometres_points_operations", code))
    assertEquals(2, rows("prelevements", code))
    assertEquals(List("1301=18.4", "1301=9.8", "1340=12.5"), analyses(code))
  }

  @Test def importsBothSamplesOfAFileAndRecordsIt(): Unit = {
    clean(Seq(code), 970001L -> 97001)
    run(970001, folder("alnebex1", "alnebex/LABO_two.xml"))
    checkBothSamples()
    assertEquals(List("Source Alnebex"), strings(s"SELECT nom FROM qualitometres WHERE codebss = '$code'"))
    assertEquals(List("LABO_two.xml"), processed(970001))
  }

  @Test def createsAMissingStationWhenCreateIsSet(): Unit = {
    clean(Seq(code), 925005L -> 92505)
    controller.executeWrapper("integration.import.alnebex", message(925005, folder("alnebex925", "alnebex/LABO_two.xml"),
      Json.obj("directory" -> "", "filter" -> "LABO*", "create" -> true)))
    checkBothSamples()
  }

  @Test def histoPurgeReplacesTheOldDataOnceAndKeepsEverySampleOfTheRun(): Unit = {
    clean(Seq(code), 970002L -> 97002, 970003L -> 97003)
    val path = folder("alnebex2", "alnebex/LABO_two.xml")
    run(970002, path)
    run(970003, path, histoPurge = true)
    checkBothSamples()
    assertEquals(1, count("SELECT count(*) FROM job_logs WHERE job_execution_id = 970003 AND value LIKE 'Purge all data%'"))
  }

  @Test def aSecondRunOfTheJobSkipsTheFilesAlreadyProcessed(): Unit = {
    clean(Seq(code), 970004L -> 97004, 970005L -> 97004)
    val path = folder("alnebex3", "alnebex/LABO_two.xml")
    run(970004, path)
    run(970005, path)
    checkBothSamples()
    assertEquals(Nil, processed(970005))
    assertEquals(1, count("SELECT count(*) FROM job_logs WHERE job_execution_id = 970005 AND value = 'The file has already been processed LABO_two.xml'"))
  }

  @Test def aStationCodeWithoutAttributeIsImportedAndKeepsOnePointOverRepeatedImports(): Unit = {
    clean(Seq("TSTALN2"), 924001L -> 92401, 924002L -> 92402)
    val path = folder("alnebex924", "alnebex/LABO_nokind.xml")
    run(924001, path)
    run(924002, path)
    assertEquals(2, rows("prelevements", "TSTALN2"))
    assertEquals(1, rows("qualitometer_points", "TSTALN2"))
  }

  @Test def theSynchronousImportCreatesAStationUnknownEverywhere(): Unit = {
    clean(Seq(code))
    assertEquals("""{"success":200}""", controller.executeImportFichier(fileContent("alnebex/LABO_two.xml")))
    checkBothSamples()
  }

  @Test def theParserGivesNoSupportToASampleWithoutOne(): Unit = {
    val sample = <Prelevement><DatePrel>2021-03-10</DatePrel><HeurePrel>2021-03-10T09:30:00</HeurePrel></Prelevement>
    assertEquals(Right(None), OperationParser.parse(sample, 1, Seq(QualitometerPoint(1, Some(1))), None)(instance[StationDao]).map(_.support))
  }

  @Test def aMissingSubFolderListsNoFileWhateverTheMaskAndTheNextParametersStillRun(): Unit = {
    clean(Seq("TSTFLT1"), 923202L -> 92320)
    val path = folder("alnebexfilter1")
    val xml = new String(bytes("alnebex/LABO_two.xml"), "UTF-8")
    Files.write(Paths.get(sys.env("UPLOAD_DIRECTORY") + path, "LABO_filter.xml"), xml.replace(code, "TSTFLT1").getBytes("UTF-8"))
    controller.executeWrapper("integration.import.alnebex", message(923202, path, Json.obj()) ++ Json.obj("parameters" -> Seq(
      Json.obj("directory" -> "missing/", "filter" -> "*LABO*"), Json.obj("directory" -> "missing/", "filter" -> "LABO_filter.xml"),
      Json.obj("directory" -> "", "filter" -> "LABO_filter.xml")).map(_.toString)))
    assertEquals(2, count("SELECT count(*) FROM job_logs WHERE job_execution_id = 923202 AND value LIKE 'No files to process%missing/'"))
    assertEquals(2, rows("prelevements", "TSTFLT1"))
    assertEquals(List("LABO_filter.xml"), processed(923202))
  }
}
