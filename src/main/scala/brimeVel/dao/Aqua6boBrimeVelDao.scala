/*
 * Fetches a surface station and its operation analyses from the quality backend over authenticated
 * HTTP, and writes progress lines to the job log. Each method appends the station code to a
 * constant prefix, then hands the call and JSON decoding to WSUtil. Analysis fetches take one of
 * two paths: light mode waits on the response itself and turns failures into None, while normal
 * mode passes the parameter filters through.
 */
package brimeVel.dao

import javax.inject.Inject

import constant.JobState
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.JobLogUtil
import org.joda.time.DateTime
import play.api.libs.json._
import play.api.libs.ws.WSClient
import brimeVel.constants.BrimeVelConstants
import brimeVel.domain.input.{BrimeVelOperationInput, BrimeVelStationInput}
import _root_.util.{JobParametersUtil, WSUtil}

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.language.postfixOps

class Aqua6boBrimeVelDao @Inject() (implicit logUtil: LogUtil, ws: WSClient, JobLogUtil: JobLogUtil) {

  def getStation(stationCode: String, jobExecutionId: Option[Long]) : Option[BrimeVelStationInput] = {
    val url = BrimeVelConstants.STATION_URL + stationCode
    JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "Start station integration", stationCode, "")
    JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "Call url : " + url, stationCode, "")

    WSUtil.getWithAuth[BrimeVelStationInput](url)
  }

  def getOperationAnalysis(stationCode: String, beginDate: Option[DateTime],
                           jobExecutionId: Option[Long], filters: Option[Seq[String]], lightMode: Boolean = false):
  Option[Seq[BrimeVelOperationInput]] = {
    val defaultUrl = BrimeVelConstants.OPERATION_ANALYSIS_URL + stationCode

    // The begin date is sent as epoch milliseconds, so a date at millis 1000 adds
    // "&beginDate=1000"; None adds nothing.
    val filterDate = beginDate.map(date => "&beginDate=" + date.getMillis).getOrElse("")
    // Some(Seq()) still adds an empty "&parameters=", unlike None, which adds nothing.
    val filterParameters = filters.map(filters => "&parameters=" + filters.mkString(",")).getOrElse("")

    // Light mode sends only the date filter plus the flag, so any parameter filters are dropped.
    if(lightMode) {
      val url = defaultUrl + filterDate + "&lightMode=true"
      JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "Call Aqua6BO with url: " + url, stationCode, "")

      val futureOperationAnalysis = WSUtil.getWithAuthWithReads(url, Reads.seq(BrimeVelOperationInput.reads))

      // Blocks the calling thread for up to 15 minutes; here Left carries the decoded operations
      // and Right the failure, which is logged and mapped to None.
      Await.result(futureOperationAnalysis, 15 minutes) match {
        case Left(operations) => Some(operations)
        case Right(e) =>
          e.printStackTrace()
          logUtil.printError(e)
          if (jobExecutionId.isDefined) {
            JobLogUtil.log(jobExecutionId.get, JobState.ERROR, "Error during WS call : " + e.getMessage, stationCode)
          }
          None
      }
    } else {
      val url = defaultUrl + filterDate + filterParameters
      JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "Call Aqua6BO with url: " + url, stationCode, "")

      WSUtil.getWithAuth[Seq[BrimeVelOperationInput]](url)
    }
  }
}
