/*
 * Fetches hydrometric station data, measures, thresholds and events over HTTP for a job execution,
 * logging each call against the job execution id. Codes are resolved first: getAlvoriaCode returns
 * a 10-character code unchanged and looks up an 8-character site code on the alvoria referential.
 * Height and flow measures then go through callBanqueHydroMeasures, which builds a URL, follows
 * paging links recursively and converts each BHMeasure to GenericData. Base URLs come from
 * environment variables with fallbacks, and toUrl normalises the URLs built from them. Failed
 * calls mostly give an empty or partial result plus an ERROR log, while callResult rethrows
 * timeouts.
 */
package ixtedor.dao.http

import java.util.concurrent.TimeoutException

import constant.JobState
import fr.aquasys.daeau.job.model.GenericData
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{FileUtil, JobLogUtil}
import ixtedor.constant.IxtedorConstants
import ixtedor.domain.IxtedorObservationInput
import ixtedor.domain.banqueHydro._
import ixtedor.domain.alvoriaSite.AlvoriaHydroResult
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.libs.ws.WSClient
import util.WSUtil
import scala.annotation.tailrec
import scala.concurrent.Await

import scala.concurrent.duration._

class Aqua6boIxtedorDao @Inject()(implicit logUtil: LogUtil, ws: WSClient, JobLogUtil: JobLogUtil) {
  /**
   * The full URL is logged before the call so that a failed lookup can be traced in the job log,
   * and the result is whatever WSUtil.getWithAuth decodes as a BHStation.
   */
  def getStation(code: String, jobExecutionId: Long): Option[BHStation] = {
    val url = s"${sys.env.getOrElse("AQUA6BO_URL","https://api2.hydro.example")}/data/ixtedor/banquehydro/station?code=${code}"
    JobLogUtil.log(jobExecutionId, JobState.INFO, s"Call url : $url", code)
    WSUtil.getWithAuth[BHStation](url)
  }

  def getAlvoriaCode(code: String, jobExecutionId: Long): Option[String] = {
    // Code length picks the path: 10 characters is taken as a station code and returned with no
    // network call, 8 characters as a site code to resolve, and any other length is logged as an
    // error and gives None.
    if (code.length == 10)
      return Some(code)
    else if (code.length == 8) {
      JobLogUtil.log(jobExecutionId, JobState.INFO, s"Fetching station codes from alvoria with site code : $code...", code)
      WSUtil.simpleGet[AlvoriaHydroResult](s"${sys.env.getOrElse("ALVORIA_URL", "http://alvoria.eaufrance.fr")}/api/v1/hydrometrie/referentiel/stations?code_site=$code") match {
        case Some(result) =>
          // Only an unambiguous match is returned. With a count of 2 or more, every candidate code
          // is logged and None is returned, so the job can be relaunched with an explicit station
          // code.
          if (result.count == 0) {
            JobLogUtil.log(jobExecutionId, JobState.WARNING, s"Result found, but no station codes found with site code : $code, (count = 0)", code)
            return None
          } else if (result.count == 1) {
            JobLogUtil.log(jobExecutionId, JobState.INFO, s"Found station code : ${result.data.head.code_station}", code)
            return Some(result.data.head.code_station)
          } else {
            JobLogUtil.log(jobExecutionId, JobState.WARNING, s"Multiple station codes found. Please relaunch the job with the station code you want.", code)
            JobLogUtil.log(jobExecutionId, JobState.WARNING, s"Stations codes found : ${result.data.map(d => d.code_station).mkString(",")}", code)
            return None
          }
        case None =>
          JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error while fetching station codes from alvoria, with site code : $code", code)
          JobLogUtil.log(jobExecutionId, JobState.ERROR, s"url used : ${sys.env.getOrElse("ALVORIA_URL", "http://alvoria.eaufrance.fr")}/api/v1/hydrometrie/referentiel/stations?code_site=$code", code)
          return None
      }
    } else {
      JobLogUtil.log(jobExecutionId, JobState.ERROR, "Station code must be 8 or 10 characters.", code)
      return None
    }
  }

  def getBanqueHydroCode(code : String): Option[String] = {
    // Trims whitespace and keeps at most the first 10 characters, so " A1234567890X" becomes
    // "A123456789"; the result is always Some.
    Some(code.trim.take(10))
  }

  def callBanqueHydroMeasures(code: String, last: Option[DateTime] = None, jobExecutionId: Long, dataTypeStr: String, dataType: Int): Seq[GenericData] = {
    val banqueHydroCode = getBanqueHydroCode(code)

    val banqueHydro: Seq[BHMeasure] =
      banqueHydroCode match {
        case Some(apiCode) =>
          // An 8-character code is still queried; only a warning is logged.
          if(apiCode.length == 8)
            JobLogUtil.log(jobExecutionId, JobState.WARNING,
              "Banque hydro codes with 8 characters is not advised, you should use a code with 10 characters.", code)
          val measures = getWithDateOptionBanqueHydro(apiCode, last, jobExecutionId, dataTypeStr)
          JobLogUtil.log(jobExecutionId, JobState.INFO, measures.length + " height measures fetched from Banque Hydro.", code)
          measures
        case None =>
          Seq()
      }

    // An empty result when last is set just means nothing new since that date, so the warning is
    // logged only on a full fetch.
    if (banqueHydro.isEmpty && last.isEmpty)
      JobLogUtil.log(jobExecutionId, JobState.WARNING, "No height measures found for this station.", code)

     banqueHydro.map(_.toGenericData(dataType))
  }

  def getHeights(code: String, last: Option[DateTime] = None, jobExecutionId: Long): Seq[GenericData] = {
    callBanqueHydroMeasures(code, last, jobExecutionId, "H", 4)
  }

  def getDebits(code: String, last: Option[DateTime] = None, jobExecutionId: Long): Seq[GenericData] = {
    callBanqueHydroMeasures(code, last, jobExecutionId, "Q", 5)
  }

   def getWithDateOption(code: String, last: Option[DateTime] = None, baseURL: String, source: String, jobExecutionId: Long): Seq[IxtedorObservationInput] = {
    // last becomes an epoch-millisecond beginDate parameter, and None leaves it out. The code is
    // appended straight after baseURL, so baseURL must end with the parameter that takes it.
    val dateParam = last.map("&beginDate=" + _.getMillis.toString).getOrElse("")
    val url = s"$baseURL$code$dateParam"
    JobLogUtil.log(jobExecutionId, JobState.INFO, s"Call url : ${url}&source=$source", code)
    callResult(url, source, code)
  }

  def callResult(url: String, source: String, code: String): Seq[IxtedorObservationInput] = {
    try {
      // source is sent as a query parameter and also stamped on each returned observation. date
      // falls back to measureDate, and a None response gives an empty Seq.
      val listOfMeasure = WSUtil.getWithAuth[Seq[IxtedorObservationInput]](s"${url}&source=$source")
      listOfMeasure.getOrElse(Seq.empty).map(m => {
        val date = if (m.date.isDefined) m.date else m.measureDate
        m.copy(date = date, source = Some(source))
      })
    } catch {
      // Only Banque Hydro timeouts are wrapped in BanqueHydroTimeoutException carrying the station
      // code. Other timeouts are rethrown unchanged, and other exceptions are not caught here.
      case e : TimeoutException => source match {
        case IxtedorConstants.BANQUE_HYDRO_SOURCE => throw BanqueHydroTimeoutException(code)
        case _ => throw e
      }
    }
  }

  def toUrl(url : String) : String =
    FileUtil.toPath(url).drop(1).dropRight(1).replace("https:/", "https://").replace("http:/", "http://")

  def getWithDateOptionBanqueHydro(code: String, last: Option[DateTime] = None, jobExecutionId: Long, measureType: String): Seq[BHMeasure] = {
    // This endpoint takes startDate, whereas getWithDateOption sends beginDate.
    val dateParam = last.map("&startDate=" + _.getMillis.toString).getOrElse("")
    val url = toUrl(s"${sys.env.getOrElse("AQUA6BO_URL","https://api.hydro.example")}/data/ixtedor/banquehydro/measures?code=${code}&measureType=$measureType$dateParam")
    JobLogUtil.log(jobExecutionId, JobState.INFO, s"Call url : $url", code)
    callResultBanqueHydro(url, Seq(), jobExecutionId, code, false)
  }

  // Follows the paging links; a failed call is retried once before giving up
  @tailrec
  final def callResultBanqueHydro(url: String, measuresFetched : Seq[BHMeasure], jobExecutionId: Long,
                            code: String, retried : Boolean): Seq[BHMeasure] = {
    // Each page waits up to 15 minutes. A TimeoutException from Await.result is not caught, so it
    // propagates instead of triggering the retry. Left carries the page's measures and an optional
    // relative next link.
    Await.result(WSUtil.getWithAuthWithReads(url, BHMeasure.readBH), 15.minutes) match {
      case Left((measures, nextUrlOpt)) =>
        if (nextUrlOpt.isDefined)
          // The next link is resolved under the base URL's /data/ path, and retried is reset so
          // that each page gets its own single retry. Accumulated measures travel in the argument,
          // which keeps the call in tail position.
          callResultBanqueHydro(toUrl(s"${sys.env.getOrElse("AQUA6BO_URL","https://api.hydro.example")}/data/${nextUrlOpt.get}"), measuresFetched ++ measures, jobExecutionId, code, false)
        else
          measuresFetched ++ measures
      case Right(error) =>
        // A second failure on the same URL logs the error and returns the measures from earlier
        // pages, so a failure midway yields a partial result.
        if(retried) {
          logUtil.printError(error)
          JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during aqua6BO banqueHydro call" + " with url : " + url, code)
          measuresFetched
        } else {
          callResultBanqueHydro(url, measuresFetched, jobExecutionId, code, retried = true)
        }
    }
  }

  /**
   * As an inner case class, its type depends on the dao instance that throws it.
   */
  case class BanqueHydroTimeoutException(code: String) extends Exception

  def getBanqueHydroThresholds(code: String, measureType: String, jobExecutionId: Long): Seq[BHThreshold] = {
    val url = toUrl(s"${sys.env.getOrElse("AQUA6BO_URL","https://api.hydro.example")}/data/ixtedor/banquehydro/thresholds?code=${code}&measureType=$measureType")
    // A None response is logged as an ERROR and turned into an empty Seq, so callers see the same
    // result as a station with no thresholds.
    WSUtil.getWithAuth[Seq[BHThreshold]](url) match {
      case Some(res) => res
      case None => JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during aqua6BO banqueHydro thresholds call" + " with url : " + url, code)
        Seq()
    }
  }

  def getBanqueHydroEvents(code: String, jobExecutionId: Long): Seq[BHEvent] = {
    val url = toUrl(s"${sys.env.getOrElse("AQUA6BO_URL","https://api.hydro.example")}/data/ixtedor/banquehydro/events?code=${code}")
    // As with thresholds, a failed call and a station with no events both return an empty Seq.
    WSUtil.getWithAuth[Seq[BHEvent]](url) match {
      case Some(res) => res
      case None => JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during aqua6BO banqueHydro events call" + " with url : " + url, code)
        Seq()
    }
  }
}
