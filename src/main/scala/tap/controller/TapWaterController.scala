/*
 * Handles tap-water integration jobs received on a RabbitMQ topic and loads the results into the
 * quality database. For each filter code, the job's date range is split into intervals and the
 * installations for each interval are fetched through Aqua6boTapWaterDao. Each installation's
 * record, unit record and station links are created when missing, and new parameters, units and
 * cities are registered. Each monitoring point then becomes a qualitometer, and its samplings
 * become operations, samples and analyses. Within one code, a fold carries the point codes already
 * handled, so station updates, purge and the dfi pass run only the first time a point is seen. A
 * sorted set collects every station id and logs the ids at the end.
 */
package tap.controller

import javax.inject.{Inject, Singleton}

import ades.dao.quality.{AnalysisDao, OperationDao, SampleDao}
import ades.model.siq.{Analysis, Sample}
import api.Model
import city.dao.Aqua6boCityDao
import city.model.A6BO_City
import city.utils.CityUtils
import alnebex.model.AlnebexParameters
import fr.aquasys.daeau.distribution_unit.domain.input.DistributionUnitInput
import fr.aquasys.daeau.distribution_unit.itf.DistributionUnitDao
import fr.aquasys.daeau.installation.domain.InstallationWithLinks
import fr.aquasys.daeau.installation.itf.InstallationDao
import fr.aquasys.daeau.job.model.{JobParameters, JobState}
import fr.aquasys.daeau.production_unit.domain.input.ProductionUnitInput
import fr.aquasys.daeau.production_unit.itf.ProductionUnitDao
import fr.aquasys.daeau.quality.domain.QualitometerWithLinks
import fr.aquasys.daeau.quality.itf.{QualitometerDao, QualitometerPointDao}
import fr.aquasys.daeau.quality.model.{Qualitometer, QualitometerPoint}
import fr.aquasys.daeau.referentials.city.itf.CityDao
import fr.aquasys.daeau.referentials.contributor.domain.ContributorInput
import fr.aquasys.daeau.referentials.contributor.itf.ContributorsDao
import fr.aquasys.daeau.referentials.contributor.model.Contributor
import fr.aquasys.daeau.referentials.fraction.itf.FractionDao
import fr.aquasys.daeau.referentials.parameter.domain.ParameterInput
import fr.aquasys.daeau.referentials.parameter.itf.ParameterDao
import fr.aquasys.daeau.referentials.support.itf.SupportDao
import fr.aquasys.daeau.referentials.unit.itf.UnitDao
import fr.aquasys.daeau.station.links.stationlink.{StationLink, StationLinkDao}
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{JobLogUtil, JobUtil}
import org.joda.time.{DateTime, Period}
import play.api.db.Database
import play.api.libs.json.{JsError, JsValue}
import tap.constants.TapWaterConstants
import tap.dao.Aqua6boTapWaterDao
import tap.domain.{TapWaterAnalysis, TapWaterInstallation, TapWaterMonitoringPoint, TapWaterSampling}
import util.JobParametersUtil
import util.qualito.{ParameterUtil, UnitUtil}

/**
 * Singleton Play controller whose DAOs, job logger and database are injected as implicits, so
 * helpers such as ParameterUtil and CityUtils can receive them.
 */
@Singleton
class TapWaterController @Inject()(implicit jobLogUtil: JobLogUtil,
                                   logUtil: LogUtil,
                                   qualitometerDao: QualitometerDao,
                                   aqua6boTapWaterDao: Aqua6boTapWaterDao,
                                   operationDao: OperationDao, sampleDao: SampleDao, analysisDao: AnalysisDao,
                                   contributorDao: ContributorsDao, supportDao: SupportDao,
                                   aqua6boCityDao: Aqua6boCityDao, cityDao: CityDao,
                                   fractionDao: FractionDao,
                                   parameterDao: ParameterDao, installationDao: InstallationDao,
                                   qualitometerPointDao: QualitometerPointDao, distributionUnitDao: DistributionUnitDao,
                                   productionUnitDao: ProductionUnitDao, unitDao: UnitDao,
                                   stationLinkDao: StationLinkDao,
                                   db: Database) extends Model {
  /**
   * Called when error appears during execution
   *
   * @param e Exception throws
   * @param jobExecutionId Id of current job execution
   */
  override def handleError(e: Exception, jobExecutionId: Long): Unit =
    // The job-level error log uses an empty code because no single station is involved.
    jobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")

  /**
   * Returns  the routingKey to the controller who can manage request on this topic
   *
   * @return The root of routingKey
   */
  override def getRoutingKey(): String = IntegrationEngineRouting.TAP_WATER_MODEL_TOPIC

  /**
   * Called when message is received on rabbitMQ
   *
   * @param routingKey RoutingKey of current message
   * @param message    Json of message
   */
  override def execute(routingKey: String, message: JsValue): Unit = {
    // Only the tap-water integration key triggers work; any other key under this topic is just
    // logged at info level and ignored.
    routingKey match {
      case IntegrationEngineRouting.INTEGRATION_TAP_WATER => integration(message)
      case key: String => logUtil.info("Bad routing key => " + key)
    }
  }

  /** Retrieve tap water samplings from Aqua6BO for the codes of the filter
    * and insert them in database
    *
    * @param message message from router
    */
  def integration(message : JsValue) : Unit = message.validate[JobParameters].fold(
    invalid = errors => logUtil.error(s"Fail to parse json :\n${JsError.toJson(errors).toString()}"),
    valid = parameters => {
      // The APPLICATION_TOKEN environment variable must be present; without it the job logs one
      // ERROR and integrates nothing.
      if (!sys.env.contains("APPLICATION_TOKEN")) {
        jobLogUtil.log(parameters.jobExecutionId, JobState.ERROR, "APPLICATION_TOKEN env is not in .env", "")
      } else {
        try {
          implicit val jobExecutionId: Long = parameters.jobExecutionId

          // Filters are optional here (mandatory = false), so missing fields come back as None and
          // are dealt with by the match below.
          val filter = JobUtil.getFilters(parameters, jobExecutionId, jobLogUtil, TapWaterFilter(), mandatory = false)
          // The three flags gate the work: si allows updating existing stations, di and dfi each
          // enable samplings integration and change its filtering and purge behaviour.
          val (si, di, dfi) = filter.dataIntegrations
          val defaultProducer = filter.producer
          val defaultLabo = filter.labo
          val defaultFraction = filter.fraction
          val myParameters = {
            if (!parameters.parameters.isDefined) None
            else JobUtil.getParameters(parameters, jobExecutionId, jobLogUtil, AlnebexParameters.jsonReads)
          }
          // Purge is read from the first parsed AlnebexParameters' histoPurge. It is false when
          // job parameters are absent, none parse, or the field is empty.
          val purge: Boolean = if (!parameters.parameters.isDefined) false else {
            val myParameters = JobUtil.getParameters(parameters, jobExecutionId, jobLogUtil, AlnebexParameters.jsonReads)
            if(myParameters.size >0 ) {myParameters.head.histoPurge.getOrElse(false)} else false
          }

          // A TreeSet, so station ids reached through several codes or intervals are reported once
          // each, in ascending order.
          val listIds = scala.collection.mutable.TreeSet[Int]()

          (filter.codes, filter.codesType, filter.stationTypes) match {
            // Codes, codesType and stationTypes must all be defined. Otherwise one WARNING is
            // logged and only an empty STATION_IDS entry follows.
            case (Some(codes), Some(codesType), Some(_)) =>
              codes.foreach {
                code => {
                  // Checked once per code before any work, so an abort request stops the job
                  // between codes.
                  jobLogUtil.checkExecutionAbort(jobExecutionId)
                  jobLogUtil.log(jobExecutionId, JobState.INFO, s"Start integration for code : $code / types : ${filter.stationTypes.getOrElse(Seq()).mkString(", ")}", code)
                  // API Call
                  val intervals = buildIntervals(codesType, filter.beginDate, filter.endDate)
                  // Only used for the "n / size" progress message inside the fold.
                  val size = intervals.size
                  // City cache scoped to one code and shared across its intervals, so each INSEE
                  // code goes through handleCity at most once while it resolves. Failed lookups
                  // are not cached and are retried for later points.
                  val cities = scala.collection.mutable.Map.empty[String, A6BO_City]
                  // The fold state is (point codes already integrated for this code, 1-based
                  // interval index). For example, with three intervals the progress logs read 1 /
                  // 3, 2 / 3 and 3 / 3, and the index is incremented on every branch, including
                  // errors.
                  intervals.foldLeft((Seq.empty[String], 1))((fold, dates) => {
                    jobLogUtil.log(parameters.jobExecutionId, JobState.INFO, s"${fold._2} / $size", code)

                    // For non-department code types the interval is (None, None), so the DAO is
                    // called without dates.
                    aqua6boTapWaterDao.getSamplings(code, codesType, dates._1, dates._2, Some(jobExecutionId), filter.stationTypes.getOrElse(Seq())) match {
                      // A failed fetch logs an ERROR for this code but only skips the interval;
                      // the remaining intervals still run.
                      case None =>
                        jobLogUtil.log(parameters.jobExecutionId, JobState.ERROR, s"Error on data recuperation for code : $code", code)
                        (fold._1, fold._2 + 1)
                      // A Some holding an empty sequence falls through to the last case and is
                      // logged as NOTHING_TO_DO.
                      case Some(installations) if installations.nonEmpty =>
                        // All samplings of all points of all installations in this interval, used
                        // for the counts and for registering parameters and units before any
                        // insert.
                        val samplings = installations.flatMap(i => i.points).flatMap(p => p.samplings)
                        // Each branch creates the typed record only when no record with that code
                        // exists. It then links every monitoring point to the installation unless
                        // a link with the same linked code already exists, so reruns add no
                        // duplicate links.
                        installations.map(insta => {
                          insta.`type` match {
                            // Only the nature "ESO" (in any case) gives the value 0; every other
                            // nature gives 8.
                            case "CAP" => if (installationDao.get(insta.code).isEmpty) {
                              val installation = new InstallationWithLinks(
                                None,
                                Some(insta.code),
                                Some(insta.name),
                                if (insta.nature.equalsIgnoreCase("ESO")) Some(0) else Some(8),
                                None, None, None, None, None, None, None, None, None, None,
                                None, None, None, None, None, None, None, None, None, None,
                                None, None, None,
                                Some(jobExecutionId.toInt),
                                None, None, None, None, None, None, None, None, None, None,
                                None, None, None)
                              installationDao.insert(installation)
                            }
                              insta.points.map(pt => {
                                if (!stationLinkDao.get(insta.code, 7l).exists(_.linkedCode == pt.code)) {
                                  stationLinkDao.add(StationLink(insta.code, 7l, pt.code, 3l, None))
                                }
                              })
                            case "UDI" => if (distributionUnitDao.get(insta.code).isEmpty) {
                              val distributionUnit = new DistributionUnitInput(
                                None, insta.code, Some(insta.name), None, None, None, None, None, None, None, None, None
                              )
                              distributionUnitDao.insert(distributionUnit)
                            }
                              insta.points.map(pt => {
                                if (!stationLinkDao.get(insta.code, 6l).exists(_.linkedCode == pt.code)) {
                                  stationLinkDao.add(StationLink(insta.code, 6l, pt.code, 3l, None))
                                }
                              })
                            case "TTP" => if (productionUnitDao.get(insta.code).isEmpty) {
                              val productionUnit = new ProductionUnitInput(
                                None, Some(insta.code), Some(insta.name), None, None, None, None, None, None, None,
                                None, None, None, None, None, None, None, None, None, None,
                                None, None, None, None, None, None, None, None, None, None,
                                None, None, None, None, None, None, None, None, None, None,
                                None
                              )
                              productionUnitDao.insert(productionUnit)
                            }
                              insta.points.map(pt => {
                                if (!stationLinkDao.get(insta.code, 5l).exists(_.linkedCode == pt.code)) {
                                  stationLinkDao.add(StationLink(insta.code, 5l, pt.code, 3l, None))
                                }
                              })
                            // Other installation types get no record or links but their points are
                            // still integrated below.
                            case _ =>
                          }
                        })

                        // Flattened only to report the analysis count in the log line.
                        val analysis: Seq[TapWaterAnalysis] = samplings.flatMap(s => s.results)

                        jobLogUtil.log(parameters.jobExecutionId, JobState.INFO, s"End call Aqua6BO, ${samplings.length} samplings found," +
                          s"${analysis.length} analysis found.", code)

                        // Find parameters which are not in qualito database
                        val results = samplings.flatMap(sampling => sampling.results)

                        // Each result's parameter is identified by cdparam when it is non-null and
                        // non-empty, otherwise by cdparamSE, and paired with None for
                        // ParameterUtil.
                        val parameters_results = results.map(result => {
                          if (result.cdparam != null && result.cdparam.length > 0) (result.cdparam, None)
                          else (result.cdparamSE, None)
                        })

                        // Parameters and units are registered here, before any sample is inserted,
                        // so analyses can reference them.
                        ParameterUtil.handleParameters(parameters_results)(logUtil, jobLogUtil, parameterDao, db, jobExecutionId)

                        val units = results.map(result => (result.cdUnitRef, None))

                        UnitUtil.handleUnits(units)(logUtil, jobLogUtil, unitDao, db, jobExecutionId)

                        // Produces the codes of every point integrated in this interval. They are
                        // appended to the fold so later intervals treat those points as already
                        // seen.
                        val alreadyUpdate = installations
                          .flatMap(installation => installation.points
                            .map(p => {
                              // City resolution checks the per-code cache first; a miss calls
                              // CityUtils.handleCity and stores any city found under the INSEE
                              // code.
                              cities.get(p.inseeCode) match {
                                case Some(city) =>
                                  (Some(city), p)
                                case None =>
                                  CityUtils.handleCity(p.inseeCode, logUtil, jobExecutionId, cityDao, aqua6boCityDao, jobLogUtil) match {
                                    case Some(x) =>
                                      cities(p.inseeCode) = x
                                      (Some(x), p)
                                    case None =>
                                      (None, p)
                                  }
                              }
                            })
                            .map(tuple => {
                              // The station nature follows the installation type: UDI becomes DIS,
                              // TTP becomes EMI, and any other type keeps the installation's own
                              // nature.
                              val nature = installation.`type` match{
                                case "UDI" => "DIS"
                                case "TTP" => "EMI"
                                case other => installation.nature
                              }

                              // An existing station is updated only when si is set and this point
                              // was not already handled in an earlier interval for the same code;
                              // otherwise its current id is reused.
                              val id = stationIntegration(
                                si && !fold._1.contains(tuple._2.code),
                                tuple._2.code,
                                installation, tuple._2, code, tuple._1, Some(nature)
                              )

                              // No id means the station could neither be found nor created; the
                              // point is skipped with a WARNING and its id is not collected.
                              id match {
                                case None => jobLogUtil.log(jobExecutionId, JobState.WARNING, "Element not found", tuple._2.code)
                                case Some(id) =>
                                  if (di || dfi) {
                                    val codeBss = qualitometerDao.getBSSCode(id)
                                    // Samplings are filtered again by the filter dates with strict
                                    // bounds, because a point's samplings are not limited to the
                                    // current interval.
                                    val samplings = filterByDate(tuple._2.samplings, filter.beginDate, filter.endDate)

                                    // Purge and the dfi flag apply only the first time a point is
                                    // seen for this code, so later intervals never wipe data
                                    // inserted by earlier ones. The di flag applies every time.
                                    samplingsIntegration(
                                      purge && !fold._1.contains(tuple._2.code), di,
                                      dfi && !fold._1.contains(tuple._2.code),
                                      id, codeBss.get,
                                      parameters,
                                      samplings,
                                      defaultProducer,
                                      defaultLabo, defaultFraction
                                    )(jobExecutionId)
                                  }

                                  // The Double id is truncated to Int for the final STATION_IDS
                                  // report.
                                  listIds.add(id.toInt)
                              }

                              // The point code is returned so that it lands in the fold's list of
                              // handled points.
                              tuple._2.code
                            }))

                        (fold._1 ++ alreadyUpdate, fold._2 + 1)
                      case _ =>
                        jobLogUtil.log(parameters.jobExecutionId, JobState.NOTHING_TO_DO, s"No data found for code : $code", code)
                        (fold._1, fold._2 + 1)
                    }
                  })

                  jobLogUtil.log(jobExecutionId, JobState.SUCCESS, s"End integration for code : $code", code)
                }
              }
            // Reached when any of the three filter fields is missing.
            case _ => jobLogUtil.log(jobExecutionId, JobState.WARNING, "No codes type in filters", "")
          }

          // Logged once after all codes, for example "12,40,57", and empty when no station id was
          // obtained.
          jobLogUtil.log(jobExecutionId, JobState.STATION_IDS, listIds.mkString(","),"")
        }
        catch {
          // Interruption is rethrown rather than logged, so it leaves the handler. Any other
          // exception is logged as a job ERROR and stops the remaining codes.
          case e: InterruptedException => throw e
          case e: Exception => {
            logUtil.printError(e)
            jobLogUtil.log(parameters.jobExecutionId, JobState.ERROR, e.getMessage, "")
          }
        }
      }
    }
  )

  /**
   * Both bounds are exclusive: a sampling exactly at the begin or end date is dropped. With no
   * bounds the list is returned as is.
   */
  def filterByDate(samplings : Seq[TapWaterSampling], beginDate : Option[DateTime], endDate : Option[DateTime])
          : Seq[TapWaterSampling] = (beginDate, endDate) match {
    case (Some(begin), Some(end)) => samplings.filter(s => s.time.isAfter(begin) && s.time.isBefore(end))
    case (Some(begin), None) => samplings.filter(s => s.time.isAfter(begin))
    case (None, Some(end)) => samplings.filter(s => s.time.isBefore(end))
    case _ => samplings
  }

  /**
   * Builds the (begin, end) pairs passed to getSamplings for one code.
   */
  private def buildIntervals(codesType: String, beginDate: Option[DateTime], endDate: Option[DateTime]): Seq[(Option[DateTime], Option[DateTime])] = {
    // Only department codes are split into three-month windows. Begin defaults to
    // TapWaterConstants.BEGIN_DATE minus one day, and end defaults to now.
    if (codesType == "departmentCodes") {
      val begin = beginDate match {
        case Some(time) => time
        case None => TapWaterConstants.BEGIN_DATE.minusDays(1)
      }

      val end = endDate match {
        case Some(time) => time
        case None => DateTime.now
      }

      getListOfDate(begin, end, Period.months(3))
    } else {
      // A single open interval, so other code types make one unbounded fetch.
      Seq((None, None))
    }
  }

  /**
   * Entry point for the recursion, starting with an empty accumulator.
   */
  def getListOfDate(beginDate: DateTime, endDate: DateTime, period: Period): Seq[(Option[DateTime], Option[DateTime])] = {
    getListOfDateRec(Seq(), beginDate, endDate, period)
  }

  def getListOfDateRec(acc: Seq[(Option[DateTime], Option[DateTime])], beginDate: DateTime, endDate: DateTime, period: Period)
  : Seq[(Option[DateTime], Option[DateTime])] = {
    // Stops once begin reaches end, so equal begin and end produce no interval at all.
    if (beginDate.getMillis >= endDate.getMillis) {
      acc
    } else {
      // Each window ends at begin plus the period, clipped to the overall end. With a begin B, an
      // end of B plus seven months and a three-month period, the windows are [B, B+3m], [B+3m+1d,
      // B+6m+1d] and [B+6m+2d, B+7m].
      val newEnd: DateTime = Seq(beginDate.plus(period), endDate).minBy(_.getMillis)

      // The next window starts one day after the previous end, and the accumulator keeps windows
      // in chronological order.
      getListOfDateRec(acc :+ (Some(beginDate), Some(newEnd)), newEnd.plusDays(1), endDate, period)
    }
  }

  /*
 * Call the qualito dao to integrate the station
 */
  private def stationIntegration(integration : Boolean = true, qualitoCode: String, installation: TapWaterInstallation,
                                 point: TapWaterMonitoringPoint, code: String, city: Option[A6BO_City], typ: Option[String])
                                (implicit jobExecutionId: Long): Option[Double] = {
    // Looks the station up by the point's code to choose between update and creation.
    val station = qualitometerDao.get(qualitoCode)
    station match {
      case Some(station) =>
        // With integration false the stored description is left untouched and the existing id is
        // returned.
        if(integration) {
          val qualito = point.updateQualitometer(installation, station, city, typ)
          createOrUpdateQualitometer(qualito, Some(jobExecutionId))
        } else Some(station.id)
      case None =>
        // A new qualitometer is built with id 0 and is created only while its id is not positive.
        // If toQualitometer returns a positive id, nothing is created and None is returned.
        val qualito = point.toQualitometer(0, installation, city, typ)
        if (qualito.id <= 0) {
          create(qualito, Some(jobExecutionId))
        } else {
          None
        }
    }
  }

  /**
   * A positive id means the station exists and is updated; anything else is inserted through
   * create.
   */
  def createOrUpdateQualitometer(qualito: Qualitometer, jobExecutionId: Option[Long]): Option[Double] = {
    if(qualito.id > 0) {
      val updatedRows = qualitometerDao.update(QualitometerWithLinks(qualito))
      // Success is logged only when rows actually changed, but the id is returned either way.
      if(updatedRows > 0){
        JobParametersUtil.jobLog(jobExecutionId, JobState.SUCCESS, s"Station description updated successfully : ${qualito.code}", qualito.code, " ")(jobLogUtil)
      }
      Some(qualito.id)
    } else {
      create(qualito, jobExecutionId)
    }
  }

  def create(qualito: Qualitometer, jobExecutionId: Option[Long]): Option[Double] = {
    // The insert returns an optional pair of (affected rows, new id). Only a positive row count
    // yields the id; zero rows or None log an ERROR and give None.
    qualitometerDao.insert(QualitometerWithLinks(qualito)) match {
      case Some((result, id)) =>
        if (result > 0) {
          JobParametersUtil.jobLog(jobExecutionId, JobState.SUCCESS, s"Station description created successfully : ${qualito.code}", qualito.code, " ")(jobLogUtil)
          Some(id)
        } else {
          JobParametersUtil.jobLog(jobExecutionId, JobState.ERROR, s"Error during surface qualitometer creation : ${qualito.code}", qualito.code, " ")(jobLogUtil)
          None
        }
      case None =>
        JobParametersUtil.jobLog(jobExecutionId, JobState.ERROR, s"Error during surface qualitometer creation : ${qualito.code}", qualito.code, " ")(jobLogUtil)
        None
    }
  }

  /**
   * Purges the qualitometer data if asked, keeps one sampling per date (only those after
   * the last operation when data integration is on) and inserts them.
   */
  def samplingsIntegration(purge : Boolean, di : Boolean, dfi : Boolean, id : Double, qualitoCode: String
                           , parameters: JobParameters
                           , samplings: Seq[TapWaterSampling], defaultProducer: Option[Double],
                           defaultLabo: Option[Double], defaultFraction: Option[Double])(implicit jobExecutionId: Long): Unit = {

    // The purge runs before the last operation is read, so the date filter below only sees what is
    // left after purging.
    if (purge) {
      jobLogUtil.log(jobExecutionId, JobState.INFO, s"Purge all data for qualitometer : $qualitoCode", qualitoCode)
      operationDao.purgeAll(qualitoCode, id)
    }

    val lastOperation = operationDao.getLastOperation(qualitoCode)

    // The start of the most recent operation, used as the exclusive lower bound when di is set.
    val beginDate = lastOperation.map(_.start)

    if(di){
      jobLogUtil.log(jobExecutionId, JobState.INFO, s"DATA filtered by date  : $beginDate", qualitoCode)
    }

    // When di is set and an operation exists, only samplings strictly after its start are kept. In
    // every case samplings are grouped by time and one per timestamp is kept, so duplicates at the
    // same instant yield a single operation. Order is lost here, but insertBrimeVel sorts again.
    val filtered = if(di){ beginDate match {
      case Some(date) => samplings
        .filter(s => s.time.isAfter(date))
        .groupBy(_.time)
        .map(_._2.head).toList
      case _ => samplings.groupBy(_.time)
        .map(_._2.head).toList
    }} else { samplings.groupBy(_.time).map(_._2.head).toList}

    // An empty selection, such as when every sampling predates the last operation, only logs
    // NOTHING_TO_DO.
    if (filtered.nonEmpty) {

      insertBrimeVel(filtered, qualitoCode, id, parameters.user, defaultProducer, defaultLabo, defaultFraction)

    } else {
      jobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, s"No data found for surface qualitometer for code : $qualitoCode", qualitoCode)
    }
  }

  /**
   * Inserts each sampling as an operation with its sample and analyses, creating missing
   * contributors and the "031" point on the way. It ends with a per-qualitometer summary log.
   */
  def insertBrimeVel(samplings: Seq[TapWaterSampling], qualitoCode: String, qualitometerId: Double,
                                user: Option[String] = None, defaultProducer: Option[Double],
                                defaultLabo: Option[Double], defaultFraction: Option[Double])(implicit jobExecutionId: Long): Unit = {
    val results = samplings.flatMap(sampling => sampling.results)

    jobLogUtil.log(jobExecutionId, JobState.INFO, s"${samplings.size} data found for surface qualitometer for code : $qualitoCode", qualitoCode)

    // Lab codes are deduplicated so each contributor is fetched, or created, once per call.
    val laboCodes = results.flatMap(getLabo).distinct
    val labos =

    // Resolves each lab code to an existing contributor or inserts a new one. A failed insert logs
    // a WARNING and leaves the code unmatched, so its analyses use defaultLabo.
    laboCodes.flatMap(c => {
      val contributor = contributorDao.get(c)

      contributor match {
        case Some(contributor: Contributor) =>
          Some(contributor)
        case None =>
          // A 14-character code is stored as a SIRET. Anything else is stored as a NORSAVO code.
          // The name is the code in brackets.
          val contributorToInsert = if(c.length == 14) {
            ContributorInput(Some(s"[$c]"), Some(c))
          }else{
            ContributorInput(Some(s"[$c]"), norsavo = Some(c))
          }
          contributorDao.insert(contributorToInsert, user) match {
            case Some(id) => Some(ContributorInput.toContributor(id.toInt, contributorToInsert))
            case None =>
              // The code reported in the warning is the NORSAVO code, else the SIRET, else an
              // empty string.
              val contri = contributorToInsert.norsavo.getOrElse(contributorToInsert.siret.getOrElse(""))
              JobParametersUtil.jobLog(Some(jobExecutionId), JobState.WARNING, s"Qualitometer : $qualitoCode / " +
                s"Can't insert contributor : $contri", qualitoCode, " ")(jobLogUtil)
              None
          }
      }
    })

    // Sampler SIRETs are not deduplicated, so each sampling triggers its own lookup. Missing ones
    // are inserted with the SIRET and a bracketed name, and failures are dropped silently.
    val samplers = samplings
      .map(sampling => sampling.samplerSiret)
      .flatMap({
        case Some(siret) =>
          val contributor = contributorDao.get(siret)

          contributor match {
            case Some(contributor: Contributor) =>
              Some(contributor)
            case None =>
              val contributorToInsert = ContributorInput(Some(s"[$siret]"), Some(siret))
              contributorDao.insert(contributorToInsert, user) match {
                case Some(id) =>
                  Some(ContributorInput.toContributor(id.toInt, contributorToInsert))
                case None =>
                  None
              }
          }
        case None =>
          None
      })

    // Fraction-to-support map, read once and shared by the support choice and every analysis
    // conversion.
    val fractionSupport = supportDao.getFractionSupportMap()

    // Samplings are processed in ascending time, so point start dates move forward
    // chronologically. The accumulator counts (operations inserted, samples inserted, analyses,
    // operation failures as warnings, sample failures as errors).
    val result = samplings
      .sortBy(s => s.time.getMillis)
      .foldLeft[(Int, Int, Int, Int, Int)]((0, 0, 0, 0, 0))((acc, sampling) => {
      // The operation gets a support only when all results map to the same support. Mixed supports
      // give None, and a sampling with no results also gives None because headOption is empty.
      val support: Option[Double] = {
        // One support per result, mapped from its fraction. An empty or missing code falls back to
        // the default fraction. A fraction missing from the support map gives None.
        val fractions = sampling.results
          .map(r => r.cdfractionanalyse)
          .map({
            case Some(code) if code.length > 0 =>
              fractionSupport.get(code)
            case _ => defaultFraction.flatMap(fraction => fractionSupport.get(fraction.toInt.toString))
          })

        if (fractions.forall(_ == fractions.head)){
          fractions.headOption.flatten.map(code => code.toDouble)
        }else {
          None
        }
      }

      // The sampler id comes from matching the sampling's SIRET against the resolved samplers by
      // NORSAVO code or SIRET.
      val sampler: Option[Double] = getContributorId(findContributor(sampling.samplerSiret, samplers))

      // Reads the qualitometer's points of type "031" to decide whether this sampling needs a new
      // point or a date change.
      val list_qualito_point = qualitometerPointDao.find(qualitometerId, Some("031"))

      if(list_qualito_point.isDefined && list_qualito_point.get.size > 0){
        // Because && binds tighter than ||, a point covers the sampling when its start is before
        // the time and it has no end or ends after it, or when its start equals the time. A point
        // without a start covers any time.
        val exist =  list_qualito_point.get.find(point => {
          if(point.start.isDefined) {
            point.start.get.isBefore(sampling.time) &&
              (point.end.isEmpty || point.end.get.isAfter(sampling.time)) ||
              point.start.get.isEqual(sampling.time)
          }else{
            true
          }
        })

        // A covering point exists, so the points are left unchanged.
        if(exist.size > 0){
          //Do nothing
        }else if(!list_qualito_point.get.head.x.isDefined && !list_qualito_point.get.head.y.isDefined ){
          JobParametersUtil.jobLog(Some(jobExecutionId), JobState.INFO, s"Update start date of point ", "031", "")(jobLogUtil)
          qualitometerPointDao.updateDate(qualitometerId, Some("031"), Some(sampling.time))
        }else{
          // The first point keeps the same coordinates as the sampling, so only its start date is
          // moved. Different coordinates create a new point starting at the sampling time.
          if(list_qualito_point.get.head.x == sampling.coord_x && list_qualito_point.get.head.y == sampling.coord_y){
            JobParametersUtil.jobLog(Some(jobExecutionId), JobState.INFO, s"Update start date of point ", "031", "" )(jobLogUtil)
            qualitometerPointDao.updateDate(qualitometerId, Some("031"), Some(sampling.time))

          }else {
            val point = new QualitometerPoint(
              qualitometerId, None, None, None, Some(sampling.time), None, None,
              sampling.coord_x, sampling.coord_y, Some("031"), Some("Eau")
            )
            JobParametersUtil.jobLog(Some(jobExecutionId), JobState.INFO, s"Point is create", "031", "" )(jobLogUtil)
            qualitometerPointDao.insert(point, qualitometerId)
          }
        }
      }else{
        // The qualitometer has no "031" point yet, so one is created from the sampling's
        // coordinates and time.
        val point = new QualitometerPoint(
          qualitometerId, None, None, None, Some(sampling.time), None, None,
          sampling.coord_x, sampling.coord_y, Some("031"), Some("Eau")
        )
        JobParametersUtil.jobLog(Some(jobExecutionId), JobState.INFO, s"Point is create :", "031", "" )(jobLogUtil)
        qualitometerPointDao.insert(point, qualitometerId)
      }

      // Re-read after the insert or update above so the operation references the point valid at
      // this sampling's time.
      val myPoint = qualitometerPointDao.FindByDate(qualitometerId, Some("031"), Some(sampling.time))

      val operation = sampling.toOperation(
        qualitometerId,
        support,
        sampler,
        Some(jobExecutionId.toInt),
        defaultProducer,
        myPoint
      )

      // A failed operation insert counts one warning, and no sample or analysis is attempted for
      // that sampling.
      operationDao.insert(operation, Some(jobExecutionId)) match {
        case None =>
          JobParametersUtil.jobLog(Some(jobExecutionId), JobState.WARNING,
            s"Qualitometer : $qualitoCode / " +
              s"Can't insert operation for date : ${sampling.time}", qualitoCode, " ")(jobLogUtil)
          (acc._1, acc._2, acc._3, acc._4 + 1, acc._5)
        case Some(id) =>
          // The generated id is copied in so the sample is linked to the stored operation.
          val operation_inserted = operation.copy(id = id)
          val sample = Sample.toSample(operation_inserted, qualitometerId, Some(sampling.refprel))

          // A failed sample insert gives (false, 0), which is counted as an error. Success gives
          // (true, number of analyses).
          val sampleResult = sampleDao.insert(sample) match {
            case None =>
              JobParametersUtil.jobLog(Some(jobExecutionId), JobState.WARNING,
                s"Qualitometer : $qualitoCode / " +
                  s"Can't insert sampler for date : ${sampling.time}", qualitoCode, " ")(jobLogUtil)
              (false, 0)
            case Some(id) =>
              val sample_inserted = sample.copy(id = id)

              // Each result becomes an Analysis. Its lab comes from the resolved lab contributors,
              // with defaultLabo used when none matches.
              val listOfAnalysis: Seq[Analysis] = sampling.results.map((a: TapWaterAnalysis) => {
                val laboId = getContributorId(findContributor(getLabo(a), labos))

                // The parameter code is cdparam when it is non-null and non-empty. Otherwise the
                // parameter mapped from the cdparamSE code is used, and if there is none a new
                // parameter is created.
                val parameterCode = {
                      if(a.cdparam != null && a.cdparam.length > 0) {Some(a.cdparam)}
                      else {
                        val codesise = parameterDao.getCodeParametreBycodeSiseau(a.cdparamSE)
                        if(codesise.isDefined) {
                            codesise
                        }else{
                            val now = DateTime.now
                            // The new code is one more than the current maximum, written as an
                            // integer string: with a maximum of 1500 the parameter is created as
                            // "1501" and named after the cdparamSE code in brackets.
                            val code = parameterDao.getMaxCodeParametre + 1
                            val parameter = new ParameterInput(code.toInt.toString
                              , "["+a.cdparamSE+"]", None, Some(now), Some(now), None, None, None, None, None, None, None, None, None,
                              None, None, None, None, None, Some("1"), None, None, None, None, None, Some(code.toInt.toString), None, None, None,
                              Some(code.toInt.toString), None, None, Some(jobExecutionId))
                            JobParametersUtil.jobLog(Some(jobExecutionId), JobState.INFO, s"Code parameter Sise-eaux unknow : ${a.cdparamSE} / " +
                              s" Parameter has been created ${sampling.time}", qualitoCode, " ")(jobLogUtil)
                            Some(parameterDao.create(parameter)._1)
                        }
                      }
                    }

                    // The resolved code replaces cdparam before conversion, so analyses that
                    // arrived with only cdparamSE carry a qualito parameter code.
                    val ana = a.copy(cdparam = parameterCode.get)
                    ana.toAnalysis(sample_inserted.id, qualitometerId, if (laboId.isDefined) laboId else defaultLabo, fractionSupport
                      , Some(jobExecutionId), qualitoCode, defaultProducer)

              })

              listOfAnalysis.filter(a => a.parameter.isDefined)

              val parameters = listOfAnalysis
                .map(a => (a.parameter.get , None))

              val units = listOfAnalysis
                .flatMap(a => a.unit match {
                  case Some(unitCode) => Some((unitCode.toString, None))
                  case None => None
                })

              val listFractionsId = listOfAnalysis
                .filter(a => a.fraction.isDefined)
                .filter(a => a.fraction.get.size > 0)
                .map(a => a.fraction.get.toInt)

              // Every analysis of the sample is stored in one call.
              analysisDao.insert(qualitoCode, listOfAnalysis)
              // Called only after the analyses are stored, once for the sample and once for the
              // operation, both keyed by the new sample id.
              sampleDao.majInfoPrincipal(qualitoCode, sample_inserted.id)
              operationDao.majInfoPrincipal(qualitoCode, sample_inserted.id)

              (true, listOfAnalysis.length)
          }

          // A stored sample adds one operation, one sample and its analysis count. A failed sample
          // still counts the operation, plus one error.
          if (sampleResult._1){
            ((
              acc._1 + 1, acc._2 + 1, acc._3 + sampleResult._2, acc._4, acc._5
              ))
          } else {
            (acc._1 + 1, acc._2, acc._3, acc._4, acc._5 + 1)
          }
      }
    })

    // Nothing counted as inserted, including the case where every operation insert failed, is
    // logged as NOTHING_TO_DO.
    if (result._1 <= 0 && result._2 <= 0 && result._3 <= 0) {
      JobParametersUtil.jobLog(Some(jobExecutionId), JobState.NOTHING_TO_DO, s"Qualitometer : $qualitoCode / " +
        s"Nothing new to import", qualitoCode, " ")(jobLogUtil)
    } else {
      // Errors take precedence over warnings. For example, (3, 2, 40, 0, 1) logs ERROR and (3, 3,
      // 40, 1, 0) logs WARNING.
      val state = if (result._5 > 0) JobState.ERROR else if (result._4 > 0) JobState.WARNING else JobState.SUCCESS
      JobParametersUtil.jobLog(Some(jobExecutionId), state, s"Qualitometer : $qualitoCode / " +
        s"${result._1} operation(s) / ${result._2} sample(s) / ${result._3} analysis inserted" +
        s" / ${result._4} warning(s) / ${result._5} error(s)", qualitoCode, " ")(jobLogUtil)
    }
  }

  /**
   * Returns None when no lab code is present, so the analysis has no lab contributor and falls
   * back to defaultLabo.
   */
  def getLabo(analysis: TapWaterAnalysis): Option[String] = {
    // Lab code priority is NORSAVO, then SIRET, then cdlab.
    if (analysis.norsavoLab.isDefined) {
      analysis.norsavoLab
    } else if (analysis.labSiret.isDefined) {
      analysis.labSiret
    } else if (analysis.cdlab.isDefined) {
      analysis.cdlab
    } else {
      None
    }
  }

  /**
   * No code means no search. With several matches, the first contributor in the list wins.
   */
  def findContributor(code: Option[String], contributors: Seq[Contributor]): Option[Contributor] = code match {
    case Some(code) =>
      // A code matches a contributor by either its NORSAVO code or its SIRET.
      contributors.find(c => c.norsavo == Some(code) || c.siret == Some(code))
    case None => None
  }

  /**
   * Extracts the contributor id, and an absent contributor gives None.
   */
  def getContributorId(contributorOption: Option[Contributor]): Option[Double] = contributorOption match {
    case Some(value) => Some(value.id)
    case None => None
  }

}
