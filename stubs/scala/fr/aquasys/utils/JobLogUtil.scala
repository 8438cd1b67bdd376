// Stand-in for the maker's job library: writes and reads the job-log rows of each job execution.
package fr.aquasys.utils

import anorm.SqlParser.{scalar, str}
import anorm._
import fr.aquasys.daeau.job.model.JobState
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@Singleton
class JobLogUtil @Inject()(database: Database) {

  def log(jobExecutionId: Long, state: String, value: String, station: String): Unit =
    log(jobExecutionId, state, value, station, "")

  def log(jobExecutionId: Long, state: String, value: String, station: String, fileName: String): Unit =
    database.withConnection { implicit c =>
      SQL"""INSERT INTO job_logs (job_execution_id, state, value, station, file_name)
            VALUES ($jobExecutionId, $state, $value, $station, $fileName)""".executeUpdate()
    }

  /** Throws InterruptedException when the execution is marked aborted. */
  def checkExecutionAbort(jobExecutionId: Long): Unit = {
    val aborted = database.withConnection { implicit c =>
      SQL"SELECT count(*) FROM job_executions WHERE id = $jobExecutionId AND status = 'aborted'".as(scalar[Int].single) > 0
    }
    if (aborted) throw new InterruptedException(s"Job execution $jobExecutionId aborted")
  }

  def setFileProcessed(fileName: String, jobExecutionId: Long): Unit =
    log(jobExecutionId, JobState.FILE_PROCESSED, fileName, "", fileName)

  /** The files processed by any execution of the same job (or by this execution alone when it has no job). */
  def getProcessedFileNames(jobExecutionId: Long): Seq[String] = database.withConnection { implicit c =>
    SQL"""SELECT DISTINCT l.file_name FROM job_logs l WHERE l.state = ${JobState.FILE_PROCESSED} AND (
            l.job_execution_id = $jobExecutionId OR l.job_execution_id IN (
              SELECT e.id FROM job_executions e JOIN job_executions this ON this.job_id = e.job_id WHERE this.id = $jobExecutionId))"""
      .as(str("file_name").*)
  }
}
