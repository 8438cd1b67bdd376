/*
 * Imports groundwater level measures from an HTTP API, and hands quality messages on to another
 * controller. executeAlvoriaImport validates the job parameters and matches each station parameter
 * against the known piezometer codes. It can purge non-validated measures, then runs
 * getMeasuresChronic and/or getMeasuresChronicTr. Each of those builds a request URL, which starts
 * one day before the last stored measure in ADD_LAST_DATA mode, and collects every page by
 * following `next` links. A manual import gets the mapped GenericData back; otherwise the data
 * goes through quavoTroDao and each step is recorded in the job log per station.
 */
package alvoria.controller

import api.Model
import constant.ImportMode
import fr.aquasys.daeau.job.model.JobState._
import fr.aquasys.daeau.job.model.{GenericData, JobParameters}
import fr.aquasys.daeau.piezometry.itf.{PiezometerDaeau, PiezometerSituationDao}
import fr.aquasys.daeau.piezometry.model.{Piezometer, PiezometerCode}
import fr.aquasys.daeau.referentials.contributor.itf.ContributorsDao
import fr.aquasys.daeau.referentials.contributor.model.ContributorLight
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{AlgoUtil, JobLogUtil, JobUtil}
import quavoTro.itf.QuavoTroDao
import quavoTro.model.ImportOptions
import alvoria.domain.piezo.{AlvoriaFilter, AlvoriaParameter}
import alvoria.model.piezo.{AlvoriaPiezoMeasure, AlvoriaPiezoResult, AlvoriaTrPiezoMeasure, AlvoriaTrPiezoResult}
import play.api.libs.json._
import play.api.libs.ws.WSClient
import _root_.util.{PiezometryUtils, WSUtil}

import javax.inject.Inject
import org.joda.time.DateTime

import scala.util.{Failure, Success, Try}

/**
 * The constructor parameters are declared implicit, so they can fill implicit parameters of calls
 * made inside this class as well as being used directly.
 */
class AlvoriaController @Inject()(implicit logUtil: LogUtil, quavoTroDao: QuavoTroDao, JobLogUtil: JobLogUtil, WSClient: WSClient,
                                 piezometerDaeau:PiezometerDaeau, contributorsDao: ContributorsDao,
                                 alvoriaQualityController: AlvoriaQualityController,
                                 piezometerSituationDaeau: PiezometerSituationDao) extends Model {

  /**
   * Dispatch is by exact routing key; any other key is only logged and nothing is imported.
   */
  override def execute(routingKey: String, message: JsValue) {
    routingKey match {
      case IntegrationEngineRouting.INTEGRATION_ALVORIA_PIEZOMETRY => executeAlvoriaImport(message)
      case IntegrationEngineRouting.INTEGRATION_ALVORIA_QUALITY => alvoriaQualityController.executeAlvoriaQualityImport(message)
      case _: String => logUtil.info("Bad routing key => " + routingKey)
    }
  }

  override def getRoutingKey(): String = {
    IntegrationEngineRouting.ALVORIA_TOPIC
  }
  /**
   * Writes the exception message to the job log at ERROR level, with an empty station field.
   */
  override def handleError(e: Exception, jobExecutionId: Long): Unit = {
    JobLogUtil.log(jobExecutionId, ERROR, e.getMessage, "")
  }

  /**
   * Returns a JSON array of the collected measures only for a manual import that asks for data
   * back; every other path, including invalid JSON and caught errors, returns an empty string.
   */
  def executeAlvoriaImport(message: JsValue): String = {
    message.validate[JobParameters].fold(
      error => {
        print(error)
        logUtil.error(s"Error validate Json to execute Alvoria integration :\n${JsError.toJson(error).toString()}")
        ""
      },
      jobParameters => {

        val jobExecutionId = jobParameters.jobExecutionId
        // A missing user throws here, before the try block below, so that failure is not turned
        // into a job log entry by this method.
        val user = jobParameters.user.get

        val parameters = JobUtil.getParameters[AlvoriaParameter](jobParameters, jobExecutionId, this.JobLogUtil)
        val filters = JobUtil.getFilters[AlvoriaFilter](jobParameters, jobExecutionId, this.JobLogUtil, AlvoriaFilter(), forceIxtedor = true)

        // Current codes and old/new BSS codes are merged, so a station can be matched by either
        // form and one station id can appear several times in this list.
        val piezometers = piezometerDaeau.getAllCodes() ++ piezometerDaeau.getAllOldOrNewBssCodes()
        try {
          val results : Seq[GenericData] = parameters.flatMap(parameter => {
            // The abort check runs before each station, so a stopped job ends between stations
            // rather than in the middle of one.
            JobLogUtil.checkExecutionAbort(jobExecutionId)
            // Options are tested with contains(true), so None and Some(false) both count as not
            // selected.
            if(!parameter.chronic.contains(true) && !parameter.chronic_tr.contains(true)){
              JobLogUtil.log(jobExecutionId, WARNING, s"No Chronic, or Chronic_tr option selected for this station.", parameter.station)
              Seq()
            }
            else {

              // Only the part before the first slash is matched, case-insensitively; for example
              // "AB12/F" is looked up as "ab12".
              val stationCode = parameter.station.split("/").head
              piezometers.find(p => p.code.toLowerCase == stationCode.toLowerCase) match {
                case Some(piezoCodes) =>
                  val stationId = piezoCodes.id.toInt
                  // The purge happens only when both series are requested and the import is not
                  // manual, so a manual preview never deletes stored measures.
                  if(parameter.chronic.contains(true) && parameter.chronic_tr.contains(true) && !jobParameters.isManualImport.contains(true)){
                    val purged = quavoTroDao.purgeNonValidatedMeasures(stationId, -1)
                    JobLogUtil.log(jobExecutionId, INFO, s"$purged non validated measures purged from database.", parameter.station)
                  }
                  val thisStation = PiezometerCode(stationId, parameter.station)
                  // thisStation is put first, so when the parameter itself holds a slash it wins
                  // the old-code search in getMeasuresChronic over the other codes sharing this
                  // station id.
                  val chronic = if(parameter.chronic.contains(true)) getMeasuresChronic(jobExecutionId, parameter, thisStation +: piezometers.filter(_.id == stationId), filters, stationId, user, jobParameters.isManualImport) else Seq()
                  val chronicTr = if(parameter.chronic_tr.contains(true)) getMeasuresChronicTr(jobExecutionId, parameter, filters, stationId, user, jobParameters.isManualImport) else Seq()

                  // Chronic results come before real-time results; for non-manual imports both are
                  // empty, because their data was already written.
                  chronic ++ chronicTr
                case _ =>
                  JobLogUtil.log(jobExecutionId, ERROR, s"Station not found in database: ${parameter.station}", parameter.station)
                  Seq()
              }
            }
          })
          if(jobParameters.isManualImport.contains(true) && jobParameters.returnsData.contains(true))
            Json.toJson(results).toString()
          else ""
        }catch {
          // An interruption, such as one rethrown from the import calls below, ends the job
          // silently with an empty result.
          case _: InterruptedException => ""
          case e: Exception =>
            logUtil.printError(e)
            JobLogUtil.log(jobExecutionId, ERROR, s"Error during execution", "")
            JobLogUtil.log(jobExecutionId, ERROR, s"For support only: ${e.getMessage}", "")
            ""
        }
      })
  }

  def getMeasuresChronic(jobExecutionId: Long, parameter: AlvoriaParameter, codes: Seq[PiezometerCode], filters: AlvoriaFilter, stationId: Int, user: String, isManualImport: Option[Boolean]): Seq[GenericData] = {

    JobLogUtil.log(jobExecutionId, START_CALL_WS, s"Start call Alvoria chroniques for station ${parameter.station}", parameter.station)
    val stationCode = parameter.station.split("/").head
    //Call ALVORIA
    val url = codes.find(c => c.code.contains("/") && !c.code.toUpperCase.startsWith("BSS")) match {
      case Some(oldCode) =>
        // The station parameter is preferred when it already contains a slash; either way the code
        // is upper-cased before being sent.
        val codeRequest = s"code_bss=${if(parameter.station.contains("/")) parameter.station.toUpperCase else oldCode.code.toUpperCase}"
        // The base URL can be overridden through the ALVORIA_URL environment variable, and each
        // page asks for up to 20000 measures.
        val fullUrl = s"${sys.env.getOrElse("ALVORIA_URL", "https://alvoria.eaufrance.fr")}/api/v1/niveaux_nappes/chroniques?size=20000&$codeRequest"

        filters.integrationMode match {
          case Some(ImportMode.ADD_LAST_DATA) =>
            //We start from the day before the last measure to get potentials changes on measures
            JobLogUtil.log(jobExecutionId, INFO, s"Getting last measure date...", parameter.station)
            // When no stored measure date is found, the whole series is requested even in
            // ADD_LAST_DATA mode.
            getLastMeasureDate(stationId, stationCode) match {
              case Some(date) =>
                val dateStr = date.toString("YYYY-MM-dd")
                s"${sys.env.getOrElse("ALVORIA_URL", "https://alvoria.eaufrance.fr")}/api/v1/niveaux_nappes/chroniques?size=20000&date_debut_mesure=$dateStr&$codeRequest"
              case _ => fullUrl
            }
          case _ => fullUrl
        }
      case _ =>
        JobLogUtil.log(jobExecutionId, WARNING, s"Old bss code not found.", parameter.station)
        return Seq()
    }

    logUtil.debug(s"Call alvoria url : $url")
    JobLogUtil.log(jobExecutionId, INFO, s"Url called : $url", parameter.station)

    //Get result from ALVORIA
    val alvoriaMeasures = getDataFromAlvoria(jobExecutionId, parameter.station, Seq(), url)

    //insert result in database
    if (alvoriaMeasures.nonEmpty) {

      // Only measures with a producer code are kept, one per code, before contributors are built.
      // By the rule below, a 14-character code fills norsavoCode and a 9-character code fills
      // siret.
      val producersToImport: Seq[ContributorLight] =
        // The length decides the kind of producer code. A code longer than 10 characters becomes
        // norsavoCode, and any other code becomes siret.
        AlgoUtil.uniqBy[AlvoriaPiezoMeasure, String](alvoriaMeasures.filter(m => m.code_producteur.isDefined), m => m.code_producteur.get).map(m =>
          ContributorLight(None,
            norsavoCode = if (m.code_producteur.get.length > 10) m.code_producteur else None,
            name = m.nom_producteur,
            siret = if (m.code_producteur.get.length <= 10) m.code_producteur else None,
            idJobCreation = Some(jobExecutionId),
            author = Some(user))).distinct
      // The returned contributors are the ones searched below to turn each measure's producer code
      // into a contributor id.
      val importedProducers = contributorsDao.createContributors(producersToImport, Some(user))

      JobLogUtil.log(jobExecutionId, END_CALL_WS, s"End call Alvoria chroniques, ${alvoriaMeasures.length} measures fetched. Begin integration...", parameter.station)
      // Depth is fixed at -1, and status, qualification and obtaining mode are converted from the
      // API codes. The producer lookup calls .get, so a producer code with no matching created
      // contributor throws. A contributor found without an id leaves the producer empty.
      val measuresToImport = alvoriaMeasures.map(m => GenericData(datetime = m.timestamp_mesure, datetimeRequested = m.timestamp_mesure,
        value = Some(m.niveau_nappe_eau), depth = -1, status = PiezometryUtils.getStatus(m.statut), qualification = PiezometryUtils.getQualification(m.qualification),
        obtainingMode = PiezometryUtils.getObtainingMode(m.mode_obtention),
        producer = m.code_producteur.flatMap(measureProducer => importedProducers.find(p => p.norsavoCode.contains(measureProducer) || p.siret.contains(measureProducer)).get.id)
        , continuity = m.code_continuite.map(c => c.toInt)))

      // A manual import returns the mapped measures without writing anything.
      if (isManualImport.contains(true)) {
        measuresToImport
      } else {
        // The import uses the job filter's integration mode and method id 1; a non-interrupt
        // failure is logged and the station yields no data.
        Try(quavoTroDao.importPiezometryGeneric(stationId.toString, stationCode, user, jobExecutionId, measuresToImport, Some(ImportOptions(integrationMode = filters.integrationMode, methodId = Some(1))))) match {
          case Success(imported) =>
            JobLogUtil.log(jobExecutionId, SUCCESS, s"$imported measures integrated.", parameter.station)
            Seq()
          // Interruption is rethrown rather than logged, so an aborted job leaves through the
          // outer handler in executeAlvoriaImport instead of being counted as a database error.
          case Failure(interrupted: InterruptedException) => throw interrupted
          case Failure(error) =>
            logUtil.printError(error)
            JobLogUtil.log(jobExecutionId, ERROR, s"Error during database integration : ${error.getMessage}", parameter.station)
            Seq()
        }
      }

    } else {
      // This branch also covers a failed API call, because the fetch methods return an empty
      // sequence on error.
      JobLogUtil.log(jobExecutionId, NOTHING_TO_DO, s"No measures found for station ${parameter.station}", parameter.station)
      Seq()
    }

  }

  /**
   * Asks for the situation of this single piezometer as of now. When a last measure date exists,
   * it returns that date minus one day, so measures from that day can be fetched again.
   */
  def getLastMeasureDate(id: Int, code: String): Option[DateTime] = {
    val situations = piezometerSituationDaeau.getPiezometerRawMeasuresSituation(Seq(Piezometer(id, code)), new DateTime(), 30, Seq())
    if(situations.nonEmpty){
      situations.head.lastMeasureDate.map(d => d.minusDays(1))
    }
    else None
  }

  /**
   * Accumulates pages recursively: each call appends the current page's data and follows
   * result.next until it is absent.
   */
  def getDataFromAlvoria(jobExecutionId: Long, stationCode: String, previousMeasures: Seq[AlvoriaPiezoMeasure], url: String): Seq[AlvoriaPiezoMeasure] = {
    val result = WSUtil.simpleGet[AlvoriaPiezoResult](url) match {
      case Some(x) => x
      case _ =>
        JobLogUtil.log(jobExecutionId, ERROR, s"Error calling alvoria with stationCode : $stationCode", stationCode)
        JobLogUtil.log(jobExecutionId, ERROR, s"Failed url : $url", stationCode)
        // A failure on any page returns an empty sequence, which also discards the pages already
        // gathered in previousMeasures.
        return Seq()
    }

    result.next match {
      case Some(nextUrl) => getDataFromAlvoria(jobExecutionId, stationCode,  previousMeasures ++ result.data, nextUrl)
      case _ => previousMeasures ++ result.data
    }
  }
  /**
   * Imports the real-time series; when chronic is also selected it runs after the chronic import
   * in executeAlvoriaImport.
   */
  def getMeasuresChronicTr(jobExecutionId: Long, parameter: AlvoriaParameter, filters: AlvoriaFilter, stationId: Int, user: String, isManualImport: Option[Boolean]): Seq[GenericData] = {

    JobLogUtil.log(jobExecutionId, START_CALL_WS, s"Start call Alvoria chronques_tr for station ${parameter.station}", parameter.station)
    val stationCode = parameter.station.split("/").head
    //Call ALVORIA

    val integrationMode = if(parameter.chronic.contains(true)) Some(ImportMode.ADD_LAST_DATA) else filters.integrationMode
    // Unlike the chronic call, the full station parameter is sent: a value starting with "BSS"
    // goes in bss_id, anything else in code_bss.
    val codeRequest = if(parameter.station.toUpperCase.startsWith("BSS")) s"bss_id=${parameter.station.toUpperCase}" else  s"code_bss=${parameter.station.toUpperCase}"
    val fullUrl = s"${sys.env.getOrElse("ALVORIA_URL", "https://alvoria.eaufrance.fr")}/api/v1/niveaux_nappes/chroniques_tr?size=20000&$codeRequest"

    // When chronic is also selected, ADD_LAST_DATA is forced. The start date therefore comes from
    // the data just stored by the chronic import, and the real-time series only extends past it.
    val url = integrationMode match {
      case Some(ImportMode.ADD_LAST_DATA) =>
        //We start from the day before the last measure to get potentials changes on validations
        JobLogUtil.log(jobExecutionId, INFO, s"Getting last measure date...", parameter.station)
        getLastMeasureDate(stationId, stationCode) match {
          case Some(date) =>
            val dateStr = date.toString("YYYY-MM-dd")
            s"${sys.env.getOrElse("ALVORIA_URL", "https://alvoria.eaufrance.fr")}/api/v1/niveaux_nappes/chroniques_tr?size=20000&date_debut_mesure=$dateStr&$codeRequest"
          case _ => fullUrl
        }
      case _ => fullUrl
    }

    logUtil.debug(s"Call alvoria url : $url")
    JobLogUtil.log(jobExecutionId, INFO, s"Url called : $url", parameter.station)

    //Get result from ALVORIA
    val alvoriaMeasures = getDataFromAlvoriaTr(jobExecutionId, parameter.station, Seq(), url)

    //insert result in database
    if (alvoriaMeasures.nonEmpty) {

      JobLogUtil.log(jobExecutionId, END_CALL_WS, s"End call Alvoria chronques_tr, ${alvoriaMeasures.length} measures fetched. Begin integration...", parameter.station)
      // Real-time measures carry only a timestamp and an NGF water level, so status,
      // qualification, producer and continuity stay at their defaults.
      val measuresToImport = alvoriaMeasures.map(m => GenericData(
        datetime = m.timestamp_mesure, datetimeRequested = m.timestamp_mesure,
        value = Some(m.niveau_eau_ngf), depth = -1
      ))
      if (isManualImport.contains(true)) {
        measuresToImport
      } else {
        // The import uses the derived integrationMode rather than the filter's own, with method id
        // 1.
        Try(quavoTroDao.importPiezometryGeneric(stationId.toString, stationCode, user, jobExecutionId, measuresToImport, Some(ImportOptions(integrationMode = integrationMode, methodId = Some(1))))) match {
          case Success(imported) =>
            JobLogUtil.log(jobExecutionId, SUCCESS, s"$imported measures integrated.", parameter.station)
            Seq()
          case Failure(interrupted: InterruptedException) => throw interrupted
          case Failure(error) =>
            logUtil.printError(error)
            JobLogUtil.log(jobExecutionId, ERROR, s"Error during database integration : ${error.getMessage}", parameter.station)
            Seq()
        }
      }
    } else {
      JobLogUtil.log(jobExecutionId, NOTHING_TO_DO, s"No measures found for station ${parameter.station}", parameter.station)
      Seq()
    }

  }

  /**
   * Same pagination as getDataFromAlvoria, but for the real-time result type; one failed page
   * likewise drops everything gathered so far.
   */
  def getDataFromAlvoriaTr(jobExecutionId: Long, stationCode: String, previousMeasures: Seq[AlvoriaTrPiezoMeasure], url: String): Seq[AlvoriaTrPiezoMeasure] = {
    val result = WSUtil.simpleGet[AlvoriaTrPiezoResult](url) match {
      case Some(x) => x
      case _ =>
        JobLogUtil.log(jobExecutionId, ERROR, s"Error calling alvoria with stationCode : $stationCode", stationCode)
        JobLogUtil.log(jobExecutionId, ERROR, s"Failed url : $url", stationCode)
        return Seq()
    }

    result.next match {
      case Some(nextUrl) => getDataFromAlvoriaTr(jobExecutionId, stationCode,  previousMeasures ++ result.data, nextUrl)
      case _ => previousMeasures ++ result.data
    }
  }
}
