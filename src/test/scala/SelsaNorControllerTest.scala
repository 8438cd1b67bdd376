/*
 * Runs the SelsaNor XML import on DDASS test files and checks the stations, samples, analyses,
 * distribution units and station links it writes. Most tests go through executeWrapper with a
 * prepared upload folder and a withPoint flag, and one goes through the base64 import without a
 * job. clean always comes first, so the station rows and the execution's logs start empty. Two
 * samples with three analyses in all are checked by one shared helper.
 */
import TestApp._
import XmlImports._
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.Json
import selsaNor.controller.SelsaNorController

class SelsaNorControllerTest {
  /**
   * Sends a job message with an empty directory and the withPoint flag as its single parameters
   * string.
   */
  private def run(execution: Long, path: String, withPoint: Boolean): Unit = instance[SelsaNorController].executeWrapper(
    "integration.import.selsanor", message(execution, path, Json.obj("directory" -> "", "withPoint" -> withPoint)))

  /**
   * Each file checked here holds two samples, the first with analyses 1301 and 1340 and the second
   * with 1301, sorted as text.
   */
  private def checkBothSamples(code: String): Unit = {
    assertEquals(2, rows("qualitometres_points_operations", code))
    assertEquals(2, rows("prelevements", code))
    assertEquals(List("1301=18.4", "1301=9.8", "1340=12.5"), analyses(code))
  }

  @Test def importsBothSamplesOfADistributionUnitOnItsLocalStation(): Unit = {
    clean(Seq("TSTSEL1"), 970301L -> 97301)
    // Removes the unit and its link, so that their presence afterwards shows this run created
    // them.
    update("DELETE FROM distribution_units WHERE code = 'TSTUDI1'; DELETE FROM station_links WHERE code = 'TSTUDI1'")
    run(970301, folder("selsanor1", "selsanor/DDASS_udi.xml"), withPoint = false)
    assertEquals(List("Robinet de la mairie 44109"), strings("SELECT nom || ' ' || commune FROM qualitometres WHERE codebss = 'TSTSEL1'"))
    checkBothSamples("TSTSEL1")
    assertEquals(List("Réseau de test"), strings("SELECT nom FROM distribution_units WHERE code = 'TSTUDI1'"))
    // Read as station_type, linked_code, linked_type: unit TSTUDI1 with type 6 is linked to
    // TSTSEL1 with type 3.
    assertEquals(List("6 TSTSEL1 3"), strings("SELECT station_type || ' ' || linked_code || ' ' || linked_type FROM station_links WHERE code = 'TSTUDI1'"))
    assertEquals(List("DDASS_udi.xml"), processed(970301))
  }

  @Test def withPointImportsBothSamplesOnTheStationsLocalPoint(): Unit = {
    clean(Seq("TSTSEL2"), 970302L -> 97302)
    // With withPoint set, the samples must be attached to the point TSTSEL2P of the station.
    run(970302, folder("selsanor2", "selsanor/DDASS_point.xml"), withPoint = true)
    checkBothSamples("TSTSEL2")
    assertEquals(List("TSTSEL2P"), strings("SELECT DISTINCT code FROM qualitometer_points WHERE codequalitometre = " +
      "(SELECT codequalitometre FROM qualitometres WHERE codebss = 'TSTSEL2')"))
  }

  @Test def importsABase64FileWithoutAJobIdAndCreatesItsStation(): Unit = {
    clean(Seq("TSTSEL1"))
    // The resource is sent in base64 with no job execution id, and the answer is the JSON text
    // compared here.
    assertEquals("""{"success":200}""", instance[SelsaNorController].executeImportFichier(fileContent("selsanor/DDASS_udi.xml")))
    checkBothSamples("TSTSEL1")
  }

  @Test def importsStationsWithASlashNoAgencyOrAnotherTypeAndLinksEachLocalPoint(): Unit = {
    // Three stations from one file, under execution 925001 of job 97301.
    clean(Seq("TSTSEL3", "TSTSEL4", "TSTSEL5"), 925001L -> 97301)
    // The unit is removed under the code TSTUDI3/1, but its links are removed under TSTUDI3, which
    // is the code the link check reads.
    update("DELETE FROM distribution_units WHERE code = 'TSTUDI3/1'; DELETE FROM station_links WHERE code = 'TSTUDI3'")
    run(925001, folder("selsanor3", "selsanor/DDASS_codes.xml"), withPoint = false)
    // Each station gets one sample, but only TSTSEL3 and TSTSEL4 appear as links of TSTUDI3, not
    // TSTSEL5.
    assertEquals(List(1, 1, 1), List("TSTSEL3", "TSTSEL4", "TSTSEL5").map(rows("prelevements", _)))
    assertEquals(List("TSTSEL3", "TSTSEL4"), strings("SELECT linked_code FROM station_links WHERE code = 'TSTUDI3' ORDER BY 1"))
  }

  @Test def createsAMissingStationWhenCreateIsSet(): Unit = {
    clean(Seq("TSTSEL6"), 925002L -> 97302)
    // create is added to the parameters; TSTSEL6 then receives a single analysis.
    instance[SelsaNorController].executeWrapper("integration.import.selsanor", message(925002, folder("selsanor4", "selsanor/DDASS_create.xml"),
      Json.obj("directory" -> "", "withPoint" -> true, "create" -> true)))
    assertEquals(List("1301=9.8"), analyses("TSTSEL6"))
  }
}
