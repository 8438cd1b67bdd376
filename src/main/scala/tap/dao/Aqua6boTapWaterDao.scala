/*
 * Builds a tap water samplings query from a code kind, optional dates and station types, logs the
 * URL to the job log, and fetches and parses the JSON list of installations with an authenticated
 * GET. Invalid input ends early with an error log and None.
 */
package tap.dao

import fr.aquasys.rabbitmq.util.LogUtil
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.libs.json.Reads
import play.api.libs.ws.WSClient
import tap.domain.TapWaterInstallation
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.utils.JobLogUtil
import tap.constants.TapWaterConstants
import util.{JobParametersUtil, WSUtil}

class Aqua6boTapWaterDao @Inject()(logUtil: LogUtil, ws: WSClient, private implicit val JobLogUtil: JobLogUtil) {

  def getSamplings(code: String, codesType : String, beginDate: Option[DateTime] = None,
                   endDate : Option[DateTime] = None, jobExecutionId: Option[Long], stationTypes : Seq[String]): Option[Seq[TapWaterInstallation]] = {
    // Only departmentCodes needs both dates; for example, townCodes with code 75 gives
    // cityCode=75, while an unknown kind returns None.
    val endURL = codesType match {
      case "stationCodes" => "code="+code
      case "townCodes" => "cityCode="+code
      case "departmentCodes" =>
        beginDate match {
          case Some(_) =>
          case None => {
            JobParametersUtil.jobLog(jobExecutionId, JobState.ERROR, "Call : missing date", code, "")
            return None
          }
        }
        endDate match {
          case Some(_) =>
          case None => {
            JobParametersUtil.jobLog(jobExecutionId, JobState.ERROR, "Call : missing date", code, "")
            return None
          }
        }
        // Both dates are Some here, because the None cases returned above.
        val beginDateMillis = beginDate.get.getMillis
        val endDateMillis = endDate.get.getMillis
        s"departmentCode=$code&beginDate=$beginDateMillis&endDate=$endDateMillis"
      case _ =>
        JobParametersUtil.jobLog(jobExecutionId, JobState.ERROR, "Call : invalid : " + codesType , code, "")
        return None
    }

    // For example, Seq(CAP, UDI) adds &stationType=CAP,UDI; an empty Seq adds no filter.
    val filterUrl = if(stationTypes.nonEmpty) {
      val joinedTypes = stationTypes.mkString(",")
      "&stationType="+joinedTypes
    } else ""

    val url = TapWaterConstants.URL+endURL+filterUrl
    JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "Call url : " + url, code, "")
    // The element reader TapWaterInstallation.writes is wrapped so the whole response reads as a
    // Seq.
    WSUtil.getWithAuth[Seq[TapWaterInstallation]](url)(Reads.traversableReads[Seq, TapWaterInstallation](implicitly, TapWaterInstallation.writes), ws)
  }
}
