package constant

/**
 * The job-log states, with the same names and values as fr.aquasys.daeau.job.model.JobState.
 */
object JobState {
  val INFO: String = fr.aquasys.daeau.job.model.JobState.INFO
  val WARNING: String = fr.aquasys.daeau.job.model.JobState.WARNING
  val ERROR: String = fr.aquasys.daeau.job.model.JobState.ERROR
  val SUCCESS: String = fr.aquasys.daeau.job.model.JobState.SUCCESS
  val END_DATA: String = fr.aquasys.daeau.job.model.JobState.END_DATA
}
