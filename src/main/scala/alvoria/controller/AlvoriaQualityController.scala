/*
 * Imports quality analyses from the Alvoria API into the quality database, station by station,
 * when a JSON job message arrives. executeAlvoriaQualityImport reads the job parameters and
 * filters, then resolves the selected stations to Bss records through getAdesCodes. getAdesCodes
 * relies on processToAdesBss and getDepartmentCodesFromAlvoria, which query Alvoria's stations
 * endpoint. For each resolved station, the analyses are fetched through the date-based paging of
 * getDataFromAlvoria, grouped into samples and passed to BrimeVelController.insertBrimeVel.
 * Progress and errors go to the job log under the job execution id, which the helpers receive
 * implicitly.
 */
package alvoria.controller

import ades.dao.quality.OperationDao
import ades.model.hubeauCall.HubeauCodesResult
import ades.model.Bss
import constant.IntegrationType
import fr.aquasys.daeau.job.model.{JobParameters, JobState}
import javax.inject.Inject
import org.joda.time.format.DateTimeFormat
import play.api.libs.json.{JsError, JsValue}
import play.api.libs.ws.WSClient
import brimeVel.controller.BrimeVelController
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{JobLogUtil, JobUtil}
import fr.aquasys.daeau.quality.itf.QualitometerDao
import fr.aquasys.daeau.quality.model.QualitometerCode
import fr.aquasys.daeau.referentials.support.itf.SupportDao
import fr.aquasys.daeau.station.links.network.StationNetworkDao
import fr.aquasys.utils.StationTypeUtil
import alvoria.domain.quality.AlvoriaQualityFilter
import alvoria.model.quality.{AlvoriaQualityAnalysis, AlvoriaQualityResult}
import brimeVel.domain.input.{BrimeVelAnalysisInput, BrimeVelOperationInput}

/**
 * The capitalised constructor parameters shadow the type names inside the class. A call such as
 * JobLogUtil.log therefore goes to the injected instance.
 */
class AlvoriaQualityController @Inject()(implicit logUtil: LogUtil,
                                        JobLogUtil: JobLogUtil,
                                        qualitometerDao: QualitometerDao,
                                        StationNetworkDao: StationNetworkDao,
                                        operationDao: OperationDao,
                                        SupportDao: SupportDao,
                                        BrimeVelController: BrimeVelController,
                                        ws: WSClient) {

  /**
   * When the message does not validate as JobParameters, the error is printed and logged and
   * nothing is imported; the "" branch value is discarded because the method returns Unit.
   */
  def executeAlvoriaQualityImport(message: JsValue): Unit = {
    message.validate[JobParameters].fold(
      error => {
        print(error)
        logUtil.error("Error validate Json to execute Alvoria quality integration :\n" + JsError.toJson(error).toString())
        ""
      },
      jobParameters => {
        // Marked implicit so that getAdesCodes and the Alvoria helpers pick up the job id without
        // it being passed.
        implicit val jobExecutionId: Long = jobParameters.jobExecutionId
        val filters = JobUtil.getFilters(jobParameters, jobExecutionId, JobLogUtil, AlvoriaQualityFilter(), false)

        // Both current codes and old/new BSS codes are loaded so a station matches whichever form
        // Alvoria returns.
        val qualitometers = qualitometerDao.getAllCodes ++ qualitometerDao.getAllOldOrNewBssCodes
        val codesFound = getAdesCodes(filters, qualitometers)

        // Turns comma-separated parameter codes into a query fragment with encoded commas, e.g.
        // "1340,1301" becomes "&code_param=1340%2C1301". A missing or empty value adds no
        // parameter filter.
        val parameters = filters.parameterCodes.map(codes => if (codes.nonEmpty) {
          "&code_param=" + codes.replace(",", "%2C")
        } else {
          ""
        }).getOrElse("")
        val fractionSupportMap = SupportDao.getFractionSupportMap
        val dtf = DateTimeFormat.forPattern("YYYY-MM-dd")

        // dataIntegration must be present, since .get fails on None. Full integration is chosen
        // when it contains the full-integration type, compared case-insensitively.
        val purgeAll = filters.dataIntegration.get.toLowerCase().contains(IntegrationType.DATA_FULL_INTEGRATION.toLowerCase())

        codesFound.foreach(bss => {
          // The part before the first "/" is uppercased and used only as the log label, e.g.
          // "07548x0009/f" gives "07548X0009".
          val stationCode = bss.wantedCode.split("/")(0).toUpperCase
          // Stations that getAdesCodes could not match to a qualitometer have no id; they are
          // logged as errors and skipped.
          if (bss.id.isEmpty) {
            JobLogUtil.log(jobExecutionId, JobState.ERROR, "Bss code " + stationCode + " not found on database", stationCode)
          } else {
             // A full integration fetches the whole history. Otherwise the fetch starts the day
             // after the last stored operation date, or covers everything when the station has
             // none.
             val startDate = if (purgeAll) {
               None
             } else {
               operationDao.getLastDate(bss.id.get).map(d => d.plusDays(1))
             }

            // The date filter is kept apart from the base url because getDataFromAlvoria swaps it
            // for a new start date on each following page.
            val startDateStr:String = startDate.map(d => "&date_debut_prelevement=" + d.toString("YYYY-MM-dd")).getOrElse("")
            // sort=asc makes the last record of each page the latest sample date, which the paging
            // in getDataFromAlvoria relies on. The station falls back to its old code when it has
            // no new one, with "/" encoded as %2F.
            val url = s"${sys.env.getOrElse("ALVORIA_URL", "https://alvoria.eaufrance.fr")}/api/v1/qualite_nappes/analyses?bss_id=${bss.newCode.getOrElse(bss.oldCode.get).replace("/", "%2F")}$parameters&fields=longitude%2Clatitude%2Ccode_producteur%2Cnom_producteur%2Cdate_debut_prelevement%2Ccode_param%2Ccode_fraction%2Cresultat%2Ccode_remarque_analyse%2Ccode_lieu_analyse%2Ccode_methode%2Ccode_unite%2Ccode_statut_analyse%2Ccode_qualification%2Climite_quantification%2Climite_detection&size=20000&sort=asc"
            val alvoriaData: Seq[AlvoriaQualityAnalysis] = getDataFromAlvoria(stationCode, Seq(), url, startDateStr)(jobExecutionId)

            if (alvoriaData.isEmpty) {
              JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "No anaysis found.", stationCode)
            } else {
              JobLogUtil.log(jobExecutionId, JobState.INFO, s"${alvoriaData.length} anaysis fetched. Begin integration for station id ${bss.id.get.toInt}...", stationCode)
              // The purge only runs once Alvoria returned at least one analysis, so an empty or
              // failed fetch leaves stored data untouched.
              if (purgeAll) {
                operationDao.purgeAll(bss.dbCode.get, bss.id.get)
              }
              // One sample per producer and sampling date, keyed as "producer:date". The samples
              // come out of Map values, so their order does not follow the API order.
              val samples = alvoriaData.groupBy(analysis => analysis.code_producteur + ":" + analysis.date_debut_prelevement).values.map(sampleAnalysis => {
                val first = sampleAnalysis.head
                // The first analysis's fraction picks the support for the whole sample; fractions
                // absent from the map fall back to "31".
                val support = Some(fractionSupportMap.getOrElse(first.code_fraction.toString, "31").toInt)
                val date = dtf.parseDateTime(first.date_debut_prelevement)
                val analysis = sampleAnalysis.map(a => {
                  BrimeVelAnalysisInput(a.code_param.toString, Some(date), a.resultat, Some(bss.dbCode.get),
                    supportCode = support, fractionCode = Some(a.code_fraction), methodCode = a.code_methode, sampleDate = Some(date),
                    unitCode = a.code_unite, remarkCode = a.code_remarque_analyse,
                    insituCode = a.code_lieu_analyse, detectionLimit = a.limite_detection, quantificationLimit = a.limite_quantification,
                    statusCode =  a.code_statut_analyse.map(s => s.toInt), producerCode = Some(a.code_producteur), producerName = Some(a.nom_producteur),
                    qualificationCode = a.code_qualification.map(i => i.toInt))
                })
                // Operation and sample coordinates both come from the first analysis of the group.
                BrimeVelOperationInput(date, Some(bss.dbCode.get), xCoordinate = first.longitude, yCoordinate = first.latitude,
                  xSampleCoordinate = first.longitude, ySampleCoordinate = first.latitude, projectionCode = Some(16), supportCode = support,
                  methodCode = first.code_methode, producerCode = Some(first.code_producteur), analysis = Some(analysis)
                )
              }).toSeq

              if (samples.nonEmpty) {
                BrimeVelController.insertBrimeVel(samples, bss.dbCode.get,
                  bss.id.get, Some(jobExecutionId), false)
              } else {
                JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, s"No new data to import.", stationCode)
              }
            }
          }
        })
      }
    )
  }

  /**
   * Fetches one page, then recurses with the accumulated records until the response has no next
   * link. The API's next link is ignored: the next request reuses the base url with a start date
   * equal to the last record's date, which replaces the caller's startDatePart. Example: a page
   * with dates 2020-01-01, 2020-01-01 and 2020-02-03 keeps the two January records and requests
   * again from 2020-02-03. A failed call on any page returns an empty sequence, so pages gathered
   * so far are dropped as well.
   */
  def getDataFromAlvoria(stationCode: String, previousMeasures: Seq[AlvoriaQualityAnalysis], url: String, startDatePart: String)
                       (implicit jobExecutionId: Long): Seq[AlvoriaQualityAnalysis] = {
    val usedUrl = url + startDatePart

    val response = util.WSUtil.simpleGet(usedUrl)(AlvoriaQualityResult.format, ws)
    response match {
      case None =>
        JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error calling alvoria with stationCode : " + stationCode, stationCode)
        JobLogUtil.log(jobExecutionId, JobState.ERROR, "Failed url : " + usedUrl, stationCode)
        Seq()
      case Some(result) =>
        result.next match {
          case Some(_) =>
            // Next page restarts at the last sample date, so measures of that date are dropped here
            val lastDate: String = result.data.last.date_debut_prelevement
            val newStartDate: String = "&date_debut_prelevement=" + lastDate
            val newData = result.data.filter(d => d.date_debut_prelevement != lastDate)
            getDataFromAlvoria(stationCode, previousMeasures ++ newData, url, newStartDate)(jobExecutionId)
          case None => previousMeasures ++ result.data
        }
    }
  }

  /**
   * In codesMode the filter's station codes are resolved directly; filtersMode joins department
   * and network stations. Each Bss is then matched to the first qualitometer whose code equals the
   * old code before "/" or the new code. A match fills in id and dbCode; an unmatched Bss stays
   * without an id and is reported by the caller.
   */
  def getAdesCodes(filters: AlvoriaQualityFilter, qualitoCodes: Seq[QualitometerCode])(implicit jobExecutionId: Long): Seq[Bss] = {
    val codesWithoutId: Seq[Bss] = filters.selectStationsMode match {
      case "codesMode" => processToAdesBss(filters.stationCodes.getOrElse(Seq()))
      case "filtersMode" =>
        val departmentCodes = filters.departmentCodes.map { departmentCodes => {
          // Departments are sent in groups of 50 per request; for example, 120 departments make
          // three paged requests.
          departmentCodes.split(",").grouped(50).toSeq.flatMap(codesGroup =>
            getDepartmentCodesFromAlvoria(Seq(), sys.env.getOrElse("ALVORIA_URL", "https://alvoria.eaufrance.fr") + "/api/v1/qualite_nappes/stations?num_departement=" + codesGroup.mkString("%2C") + "&fields=bss_id%2Ccode_bss&format=json&size=20000"))
        }
        }.getOrElse(Seq())

        val networkCodes = filters.network.map { networkId => {
          val networkStations = StationNetworkDao.getStations(StationTypeUtil.QUALITY, networkId)
          // Network station ids that match no qualitometer are dropped silently before resolution.
          processToAdesBss(networkStations.flatMap(nl => {
            qualitoCodes.find(_.id.toInt == nl.idStation).map(_.code)
          }))
        }
        }.getOrElse(Seq())

        departmentCodes ++ networkCodes
    }

    codesWithoutId.map(adesCode => {
      qualitoCodes.find(qualitometer => adesCode.oldCode.map(_.split("/")(0)).contains(qualitometer.code)
        || adesCode.newCode.contains(qualitometer.code)) match {
        case Some(qualitometerFound) => adesCode.copy(id = Some(qualitometerFound.id), dbCode = Some(qualitometerFound.code))
        case None => adesCode
      }
    })
  }

  /**
   * Accumulates station codes across pages by following the API's next URL. For each record,
   * bss_id (or code_bss when it is absent) becomes the requested code, code_bss cut at the first
   * "/" and uppercased becomes the old code, and bss_id cut likewise becomes the new code. A
   * failure on any page returns an empty sequence, dropping earlier pages too.
   */
  def getDepartmentCodesFromAlvoria(data: Seq[Bss], url: String)(implicit jobExecutionId: Long): Seq[Bss] = {
    JobLogUtil.log(jobExecutionId, JobState.INFO, "Calling alvoria with this url : " + url, "")
    val response = util.WSUtil.simpleGet(url)(HubeauCodesResult.format, ws)

    response match {
      case None =>
        JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error while getting codes from department via alvoria", "")
        JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error calling alvoria with this url : " + url, "")
        Seq()
      case Some(result) => result.next match {
        case Some(next) =>
          getDepartmentCodesFromAlvoria(data ++ result.data.map(d =>
            Bss(d.bss_id.getOrElse(d.code_bss), Some(d.code_bss.split("/")(0).toUpperCase),
              d.bss_id.map(_.split("/")(0).toUpperCase), None)), next)
        case None => data ++ result.data.map(d =>
          Bss(d.bss_id.getOrElse(d.code_bss), Some(d.code_bss.split("/")(0).toUpperCase),
            d.bss_id.map(_.split("/")(0).toUpperCase), None))
      }
    }
  }

  def processToAdesBss(codes: Seq[String])(implicit jobExecutionId: Long): Seq[Bss] = {
    // Codes starting with "BSS" in any case are new-form codes and are resolved through Alvoria.
    // The others are kept as they are, with no new code.
    val (newCodes, oldCodes) = codes.partition(_.toUpperCase().startsWith("BSS"))

    // New codes go to Alvoria in groups of 200, joined with an encoded ", ". A group whose call
    // fails contributes nothing, so its codes are logged as a call error rather than as missing
    // stations.
    newCodes.grouped(200).toSeq.flatMap(groupCodes => {
      val url = sys.env.getOrElse("ALVORIA_URL", "https://alvoria.eaufrance.fr") + "/api/v1/qualite_nappes/stations?bss_id=" + groupCodes.mkString("%2C%20") + "&fields=bss_id%2Ccode_bss&format=json&size=20000"
      JobLogUtil.log(jobExecutionId, JobState.INFO, "Calling alvoria with this url : " + url, "")
      val response = util.WSUtil.simpleGet(url)(HubeauCodesResult.format, ws)

      response match {
        case None =>
          JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error while getting old codes from new codes via alvoria", "")
          JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error calling alvoria with this url : " + url, "")
          Seq()
        case Some(result) =>
          // Unlike the department lookup, the old code is kept whole here, without cutting at "/"
          // or uppercasing.
          result.data.map(d => Bss(d.bss_id.getOrElse(d.code_bss), Some(d.code_bss), d.bss_id.map(_.split("/")(0).toUpperCase), None))
      }
    }) ++ oldCodes.map(c => Bss(c, Some(c), None, None))
  }
}
