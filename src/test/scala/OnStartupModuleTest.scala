/*
 * Checks the startup seeding that OnStartupModule performs whenever it is constructed. Against
 * emptied network and job tables, it must create network -1000, twelve jobs from -13 to -2 and six
 * at or below -1000, and it must abort a working execution. A second start must add nothing and
 * keep an edit to job -2, while job -1003 gets its name back. The last test passes the parameters
 * stored on seeded job -8 to the SelsaNor import, to check that the import runs with them.
 */
import java.nio.file.{Files, Paths}

import TestApp._
import XmlImports._
import fr.aquasys.daeau.job.itf.JobExecutionDao
import fr.aquasys.daeau.referentials.parameter.itf.ParameterDao
import fr.aquasys.rabbitmq.util.LogUtil
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.{JsObject, Json}
import play.api.libs.ws.WSClient
import selsaNor.controller.SelsaNorController

class OnStartupModuleTest {

  /**
   * Builds the module by hand instead of asking the injector, so each call runs the constructor's
   * startup work again on the shared database.
   */
  private def start(): OnStartupModule =
    new OnStartupModule()(instance[JobExecutionDao], db, instance[LogUtil], instance[ParameterDao], instance[WSClient])

  @Test def seedsAnEmptyDatabaseOnceAndRebuildsTheManualJobs(): Unit = {
    // Gets the injector's own instance before the tables are emptied, so that its startup work is
    // already done and cannot run between the deletes and the explicit start below.
    instance[OnStartupModule]
    update("DELETE FROM reseaux; DELETE FROM jobs; DELETE FROM job_executions WHERE id = 900001")
    // A working execution of job -2, which the first start must turn to aborted.
    update("INSERT INTO job_executions (id, job_id, status) VALUES (900001, -2, 'working')")

    start()
    assertEquals(1, count("SELECT count(*) FROM reseaux WHERE codereseau = -1000"))
    assertEquals(12, count("SELECT count(*) FROM jobs WHERE id BETWEEN -13 AND -2"))
    assertEquals(6, count("SELECT count(*) FROM jobs WHERE id <= -1000"))
    assertEquals(List("Calcul de modèles (lancement programmé)"), strings("SELECT nom FROM jobs WHERE id = -6"))
    assertEquals(List("aborted"), strings("SELECT status FROM job_executions WHERE id = 900001"))

    // Edits one job of each group. After the second start, -2 keeps the edit and -1003 is renamed
    // again, and the totals show nothing was added twice: 1 network and 12 + 6 = 18 jobs.
    update("UPDATE jobs SET nom = 'edited' WHERE id IN (-2, -1003)")
    start()
    assertEquals(1, count("SELECT count(*) FROM reseaux"))
    assertEquals(18, count("SELECT count(*) FROM jobs"))
    assertEquals(List("edited"), strings("SELECT nom FROM jobs WHERE id = -2"))
    assertEquals(List("Hydro (lancement manuel)"), strings("SELECT nom FROM jobs WHERE id = -1003"))
  }

  @Test def seedsTheSelsaNorJobWithParametersThatItsJobReads(): Unit = {
    // Only job -8 is removed, so the start below seeds it again with its stored parameters.
    update("DELETE FROM jobs WHERE id = -8")
    start()
    clean(Seq("TSTSEL1"), 925003L -> -8)
    val path = folder("seeded", "selsanor/DDASS_udi.xml")
    val dir = Paths.get(sys.env("UPLOAD_DIRECTORY"), path)
    // Renames the copied file, so the processed-file check shows which name the import picked up
    // under the seeded parameters.
    Files.move(dir.resolve("DDASS_udi.xml"), dir.resolve("labo_udi.xml"))
    // The seeded parametres column is a JSON object; the ++ below adds the execution id, user and
    // path, and a key on the right replaces one of the same name on the left.
    val seeded = Json.parse(strings("SELECT parametres FROM jobs WHERE id = -8").head).as[JsObject]
    instance[SelsaNorController].executeWrapper("integration.import.selsanor",
      seeded ++ Json.obj("jobExecutionId" -> 925003, "user" -> "test", "path" -> path))
    assertEquals(List("labo_udi.xml"), processed(925003))
  }
}
