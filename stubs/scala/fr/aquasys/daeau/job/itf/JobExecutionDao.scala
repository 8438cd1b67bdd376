// Stand-in for the maker's job library: the job executions.
package fr.aquasys.daeau.job.itf

import anorm._
import javax.inject.Inject
import play.api.db.Database

class JobExecutionDao @Inject()(database: Database) {
  def abortAllWorkingJobs(): Int = database.withConnection { implicit c =>
    SQL"UPDATE job_executions SET status = 'aborted' WHERE status = 'working'".executeUpdate()
  }
}
