/*
 * Runs the RSDE XML import in two ways and checks the station, operations, samples and analyses it
 * writes for test station TSTRSD1. The first way is the job path, executeWrapper with a folder and
 * a FctAssain* filter; the second is the synchronous base64 import, which has no job execution.
 * Each test first calls clean, so the station's rows and the execution's logs start empty. A third
 * test builds a zip with one entry whose name climbs out of the job folder, and checks that this
 * entry is not written while the other is imported.
 */
import java.io.{File, FileOutputStream}
import java.util.zip.{ZipEntry, ZipOutputStream}

import TestApp._
import XmlImports._
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.Json
import rsde.controller.RsdeController

class RsdeControllerTest {
  /**
   * Station code in the resource file; clean drops its analyses table and station rows before each
   * of the first two tests.
   */
  private val code = "TSTRSD1"

  @Test def importsBothSamplesOfAFileWithTheStatusFoundByItsReference(): Unit = {
    // Records execution 970201 afresh, as working, under job 97201.
    clean(Seq(code), 970201L -> 97201)
    // Replaces the norsavo_codes row with reference TSTA so that this run finds status 4 for it;
    // only parameter 1301 is then expected to carry that status.
    update("DELETE FROM norsavo_codes WHERE reference = 'TSTA'; INSERT INTO norsavo_codes (field, code, name, reference) VALUES ('TSTSTATUS', 4, 'Tested', 'TSTA')")
    instance[RsdeController].executeWrapper("integration.import.rsde",
      message(970201, folder("rsde1", "rsde/FctAssain_two.xml"), Json.obj("directory" -> "", "filter" -> "FctAssain*")))
    assertEquals(List("Station d'épuration de test 44109"), strings(s"SELECT nom || ' ' || commune FROM qualitometres WHERE codebss = '$code'"))
    assertEquals(2, rows("qualitometres_points_operations", code))
    assertEquals(2, rows("prelevements", code))
    // Two samples give three analyses: 1301 in both (18.4 and 9.8) and 1340 once, sorted as text.
    assertEquals(List("1301=18.4", "1301=9.8", "1340=12.5"), analyses(code))
    assertEquals(List("1301 4"), strings(s"SELECT codeparametre || ' ' || statutmesure FROM analyses_$code WHERE statutmesure IS NOT NULL"))
    assertEquals(List("FctAssain_two.xml"), processed(970201))
  }

  @Test def theSynchronousImportCreatesAStationUnknownEverywhere(): Unit = {
    clean(Seq(code))
    // No job execution id is sent; the answer is the JSON text compared here.
    assertEquals("""{"success":200}""", instance[RsdeController].executeImportFichier(fileContent("rsde/FctAssain_two.xml")))
    assertEquals(List("Station d'épuration de test 44109"), strings(s"SELECT nom || ' ' || commune FROM qualitometres WHERE codebss = '$code'"))
    assertEquals(2, rows("prelevements", code))
    assertEquals(List("1301=18.4", "1301=9.8", "1340=12.5"), analyses(code))
  }

  @Test def unzipsAnArchiveInsideTheJobFolderOnly(): Unit = {
    clean(Seq("TSTZIP1"), 923201L -> 92320)
    val path = folder("rsdezip1")
    // The spot where the entry named ../h23b-outside.txt would land if its name were followed: the
    // upload root, one level above the job folder.
    val outside = new File(sys.env("UPLOAD_DIRECTORY"), "h23b-outside.txt")
    // Deleted first, so that a file left by an earlier run cannot make the check below fail.
    outside.delete()
    val xml = new String(bytes("rsde/FctAssain_two.xml"), "UTF-8")
    val zip = new ZipOutputStream(new FileOutputStream(new File(sys.env("UPLOAD_DIRECTORY") + path, "h23b.zip")))
    // The station code is rewritten to TSTZIP1, so this import does not touch the TSTRSD1 data of
    // the other tests.
    Seq("FctAssain_zip.xml" -> xml.replace("TSTRSD1", "TSTZIP1"), "../h23b-outside.txt" -> "text").foreach { case (name, text) =>
      zip.putNextEntry(new ZipEntry(name))
      zip.write(text.getBytes("UTF-8"))
    }
    zip.close()
    instance[RsdeController].executeWrapper("integration.import.rsde",
      message(923201, path, Json.obj("directory" -> "", "filter" -> "FctAssain*")))
    assertFalse(outside.exists())
    assertEquals(2, rows("prelevements", "TSTZIP1"))
    // The FctAssain* filter matches only the extracted XML, so it is the one file logged as
    // processed.
    assertEquals(List("FctAssain_zip.xml"), processed(923201))
  }
}
