/*
 * Checks that the quality purge removes exactly what one job execution imported. The test builds a
 * station and imports one operation per day under two job ids through the BrimeVel controller. It
 * then purges the first job, and purges it a second time to see the purge report nothing to do.
 */
import TestApp._
import brimeVel.controller.BrimeVelController
import brimeVel.domain.input.{BrimeVelAnalysisInput, BrimeVelOperationInput, BrimeVelStationInput}
import dorvaTix.DorvaTixController
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.Json

import scala.util.Try

class DorvaTixControllerTest {
  private val (code, firstJob, secondJob, purgeJob) = ("TSTPURGE1", 950001L, 950002L, 950003L)

  /**
   * Each call stores one operation on the given day of March 2021, with a single 1340 analysis
   * whose value is the day number.
   */
  private def importOperation(id: Double, day: Int, job: Long): Unit = {
    val date = new DateTime(2021, 3, day, 9, 0)
    instance[BrimeVelController].insertBrimeVel(Seq(BrimeVelOperationInput(date,
      analysis = Some(Seq(BrimeVelAnalysisInput("1340", measureDate = Some(date), measure = Some(day.toDouble), jobexecutionid = Some(job)))))),
      code, id, Some(job), purge = false)
  }

  /**
   * The purge runs under its own execution id, purgeJob, and the job to remove travels as a JSON
   * string in filters.
   */
  private def purge(job: Long): Unit = instance[DorvaTixController].executeWrapper("integration.purge.quality",
    Json.obj("jobExecutionId" -> purgeJob, "filters" -> Seq(Json.obj("jobExecutionId" -> job).toString)))

  private def byJob(table: String, job: Long): Int = count(s"SELECT count(*) FROM $table WHERE jobexecutionid = $job")

  @Test def purgesWhatOneJobExecutionImported(): Unit = {
    Try(update(s"DROP TABLE IF EXISTS analyses_$code"))
    update(s"""DELETE FROM prelevements WHERE codequalitometre IN (SELECT codequalitometre FROM qualitometres WHERE codebss = '$code');
      DELETE FROM qualitometres_points_operations WHERE jobexecutionid IN ($firstJob, $secondJob);
      DELETE FROM qualitometres WHERE codebss = '$code'; DELETE FROM job_logs WHERE job_execution_id = $purgeJob""")
    val id = instance[BrimeVelController].createOrUpdateQualitometer(BrimeVelStationInput(code).toQualitometer(0, Some(firstJob), None, Some(1)), Some(firstJob)).get
    importOperation(id, 1, firstJob)
    importOperation(id, 2, firstJob)
    importOperation(id, 3, secondJob)
    assertEquals(2, byJob(s"analyses_$code", firstJob))
    assertEquals(2, byJob("qualitometres_points_operations", firstJob))

    purge(firstJob)
    assertEquals(0, byJob(s"analyses_$code", firstJob))
    assertEquals(0, byJob("qualitometres_points_operations", firstJob))
    // One sample is left: the one imported on 3 March by the second job.
    assertEquals(1, count(s"SELECT count(*) FROM prelevements WHERE codequalitometre = $id"))
    assertEquals(1, byJob(s"analyses_$code", secondJob))
    assertEquals(1, byJob("qualitometres_points_operations", secondJob))
    assertTrue(strings(s"SELECT state FROM job_logs WHERE job_execution_id = $purgeJob").contains("success"))

    // The first purge's logs are cleared so that the exact list below holds only those of the
    // second purge.
    update(s"DELETE FROM job_logs WHERE job_execution_id = $purgeJob")
    purge(firstJob)
    assertEquals(List("startData", "nothingToDo"), strings(s"SELECT state FROM job_logs WHERE job_execution_id = $purgeJob ORDER BY id"))
  }
}
