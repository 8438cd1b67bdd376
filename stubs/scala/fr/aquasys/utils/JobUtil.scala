// Stand-in for the maker's job library: reads a job's parameters and filters, which are JSON strings.
package fr.aquasys.utils

import fr.aquasys.daeau.job.model.{JobParameters, JobState}
import play.api.libs.json.{JsError, Json, Reads}

import scala.util.Try

object JobUtil {

  def getParameters[T](jobParameters: JobParameters, jobExecutionId: Long, jobLogUtil: JobLogUtil, reads: Reads[T]): Seq[T] =
    jobParameters.parameters.getOrElse(Seq()).flatMap(p => parse(p, jobExecutionId, jobLogUtil, "parameter")(reads))

  def getParameters[T](jobParameters: JobParameters, jobExecutionId: Long, jobLogUtil: JobLogUtil)(implicit reads: Reads[T], withLog: DummyImplicit): Seq[T] =
    getParameters(jobParameters, jobExecutionId, jobLogUtil, reads)

  def getParameters[T](jobParameters: JobParameters, jobExecutionId: Long)(implicit jobLogUtil: JobLogUtil, reads: Reads[T], withoutLog: DummyImplicit, implicitLog: DummyImplicit): Seq[T] =
    getParameters(jobParameters, jobExecutionId, jobLogUtil, reads)

  /**
   * The first filter of the job, or the default when there is none. A filter that does not parse is
   * logged, and the default is used. The time-zone and Ixtedor flags ask this stand-in for nothing more.
   */
  def getFilters[T](jobParameters: JobParameters, jobExecutionId: Long, jobLogUtil: JobLogUtil, default: T,
                    mandatory: Boolean = true, activeTimeZone: Boolean = true, forceIxtedor: Boolean = false)
                   (implicit reads: Reads[T]): T = {
    jobParameters.filters.flatMap(_.headOption) match {
      case Some(filter) => parse(filter, jobExecutionId, jobLogUtil, "filter").getOrElse(default)
      case None =>
        if (mandatory) jobLogUtil.log(jobExecutionId, JobState.WARNING, "No filter given, the default one is used", "")
        default
    }
  }

  private def parse[T](text: String, jobExecutionId: Long, jobLogUtil: JobLogUtil, what: String)(implicit reads: Reads[T]): Option[T] =
    Try(Json.parse(text)).toOption.map(_.validate[T](reads)) match {
      case Some(result) if result.isSuccess => Some(result.get)
      case other =>
        val detail = other.collect { case e: JsError => JsError.toJson(e).toString() }.getOrElse("invalid JSON")
        jobLogUtil.log(jobExecutionId, JobState.ERROR, s"Unable to read the $what $text : $detail", "")
        None
    }
}
