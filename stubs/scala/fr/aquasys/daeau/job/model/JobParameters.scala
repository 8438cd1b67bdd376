// Stand-in for the maker's job library: the JSON message that starts a job.
package fr.aquasys.daeau.job.model

import play.api.libs.json.{Json, Reads}

case class JobParameters(jobExecutionId: Long,
                         user: Option[String] = None,
                         path: Option[String] = None,
                         parameters: Option[Seq[String]] = None,
                         filters: Option[Seq[String]] = None,
                         dataTypes: Option[Seq[String]] = None,
                         isManualImport: Option[Boolean] = None,
                         returnsData: Option[Boolean] = None)

object JobParameters {
  implicit val reads: Reads[JobParameters] = Json.reads[JobParameters]
}
