/*
 * Imports piezometric measures from the ADES web service for each station code of the job filter.
 * execute loads all piezometer codes once. For each code it asks ADES for the measures after the
 * last stored one, parses them, inserts them and writes one job-log entry per station. The first
 * InvalidApplicationException, raised when the service does not answer or answers with an HTTP
 * error, clears a shared flag, so the remaining codes are skipped. executeManually runs the same
 * import and answers the imported station ids as JSON.
 */
package ades.controller

import ades.AdesWSUtil
import ades.dao.piezometry.MaxDataDao
import ades.model.sies.Measure
import fr.aquasys.daeau.job.model.{GenericData, JobParameters, JobState}
import fr.aquasys.daeau.piezometry.itf.PiezometerDaeau
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{DateUtil, JobLogUtil, JobUtil}
import javax.inject.{Inject, Singleton}
import javax.management.InvalidApplicationException
import org.joda.time.DateTime
import play.api.libs.json.{JsError, JsValue, Json}

import scala.util.{Failure, Success, Try}

/** ADES piezometry: the measures of each station asked, after the last one stored, into pz_<code>. */
@Singleton
class AdesPiezometryController @Inject()(adesWSUtil: AdesWSUtil, maxDataDao: MaxDataDao, piezometerDaeau: PiezometerDaeau,
                                         logUtil: LogUtil, JobLogUtil: JobLogUtil) {

  def executeManually(message: JsValue): String = {
    val results = execute(message)
    // Each imported id is wrapped with the current time as both dates.
    Json.toJson(results.map(id => new GenericData(new DateTime(), new DateTime(), None, id))).toString()
  }

  /**
   * Invalid JSON is logged and gives no ids. Otherwise the result is the ids of the stations whose
   * call succeeded, including those with no new measure.
   */
  def execute(message: JsValue): Seq[Int] = {
    message.validate[JobParameters].fold(
      error => {
        logUtil.error("Error validate Json to execute ades piezometry :\n" + JsError.toJson(error).toString())
        Seq()
      },
      jobParameters => {
        val jobExecutionId = jobParameters.jobExecutionId
        val filters = JobUtil.getFilters[AdesFilter](jobParameters, jobExecutionId, JobLogUtil, new AdesFilter(), activeTimeZone = false)
        val piezometers = piezometerDaeau.getAllCodes()
        // Mutable flag read by the flatMap closure: once it is false, every later code gives None
        // without checking abort or calling ADES.
        var serviceAvailable = true

        // Codes are uppercased and cut at the first "/", as the measures tables are named after them.
        val importedIds = filters.stationCodes.getOrElse(Seq()).map(_.toUpperCase.split("/")(0).trim).flatMap(code => {
          if (serviceAvailable) {
            JobLogUtil.checkExecutionAbort(jobExecutionId)
            piezometers.find(_.code.equalsIgnoreCase(code)) match {
              case None =>
                JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Station not found in database: $code", code)
                None
              case Some(piezometer) =>
                // With no stored measure this is None, so ADES is asked for the whole history.
                // Because ADES includes the start instant, the last stored measure can come back
                // again.
                val lastMeasure = maxDataDao.getLastMeasure(code).flatMap(m => DateUtil.getFullDate(Some(m.date), Some(m.hour)))
                Try(adesWSUtil.getPiezometryMeasuresXML(code, lastMeasure).map(Measure.parseAdes)) match {
                  case Failure(_: InvalidApplicationException) =>
                    JobLogUtil.log(jobExecutionId, JobState.ERROR, "ADES ws unavailable, please contact ADES support. Stopping job...", "")
                    serviceAvailable = false
                    None
                  // Any other failure, such as a date that Measure.parseAdes cannot parse, is
                  // logged for this station only, and the loop goes on.
                  case Failure(e) =>
                    JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during measures integration", code)
                    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, code)
                    logUtil.printError(e)
                    None
                  case Success(measures) =>
                    if (measures.isEmpty) JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "No new measure for bss " + code, code)
                    else {
                      maxDataDao.insert(code, measures)
                      JobLogUtil.log(jobExecutionId, JobState.SUCCESS, s"${measures.size} measures received and integrated", code)
                    }
                    // Returned for both empty and non-empty answers, so STATION_IDS lists every
                    // station that ADES answered for.
                    Some(piezometer.id.toInt)
                }
            }
          } else None
        })

        JobLogUtil.log(jobExecutionId, JobState.STATION_IDS, importedIds.mkString(","), "")
        importedIds
      }
    )
  }
}
