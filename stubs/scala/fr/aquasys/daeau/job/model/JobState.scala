// Stand-in for the maker's job library: the states of a job-log line.
package fr.aquasys.daeau.job.model

object JobState {
  val INFO = "info"
  val WARNING = "warning"
  val ERROR = "error"
  val SUCCESS = "success"
  val NOTHING_TO_DO = "nothingToDo"
  val START_DATA = "startData"
  val END_DATA = "endData"
  val START_CALL_WS = "startCallWS"
  val END_CALL_WS = "endCallWS"
  val STATION_IDS = "stationIds"
  val FILE_PROCESSED = "fileProcessed"
}
