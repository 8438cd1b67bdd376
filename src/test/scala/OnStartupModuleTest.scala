import TestApp._
import fr.aquasys.daeau.job.itf.JobExecutionDao
import fr.aquasys.daeau.referentials.parameter.itf.ParameterDao
import fr.aquasys.rabbitmq.util.LogUtil
import org.junit.Assert._
import org.junit.Test
import play.api.libs.ws.WSClient

class OnStartupModuleTest {

  private def start(): OnStartupModule =
    new OnStartupModule()(instance[JobExecutionDao], db, instance[LogUtil], instance[ParameterDao], instance[WSClient])

  @Test def seedsAnEmptyDatabaseOnceAndRebuildsTheManualJobs(): Unit = {
    instance[OnStartupModule]
    update("DELETE FROM reseaux; DELETE FROM jobs; DELETE FROM job_executions WHERE id = 900001")
    update("INSERT INTO job_executions (id, job_id, status) VALUES (900001, -2, 'working')")

    start()
    assertEquals(1, count("SELECT count(*) FROM reseaux WHERE codereseau = -1000"))
    assertEquals(12, count("SELECT count(*) FROM jobs WHERE id BETWEEN -13 AND -2"))
    assertEquals(6, count("SELECT count(*) FROM jobs WHERE id <= -1000"))
    assertEquals(List("Calcul de modèles (lancement programmé)"), strings("SELECT nom FROM jobs WHERE id = -6"))
    assertEquals(List("aborted"), strings("SELECT status FROM job_executions WHERE id = 900001"))

    update("UPDATE jobs SET nom = 'edited' WHERE id IN (-2, -1003)")
    start()
    assertEquals(1, count("SELECT count(*) FROM reseaux"))
    assertEquals(18, count("SELECT count(*) FROM jobs"))
    assertEquals(List("edited"), strings("SELECT nom FROM jobs WHERE id = -2"))
    assertEquals(List("Hydro (lancement manuel)"), strings("SELECT nom FROM jobs WHERE id = -1003"))
  }
}
