/*
 * Imports surface-water quality stations and their sampling data for a job received as a JSON
 * message. integration parses the job parameters and, for each station code, calls
 * stationIntegration. That method reads the station description from aqua6boBrimeVelDao, or falls
 * back to getNorsavoStation, and then createOrUpdateQualitometer writes it. When the data-type
 * flags ask for it, operationAnalysisIntegration fetches operations newer than the last stored
 * one. insertBrimeVel then writes referentials, contributors, points, operations, samples,
 * analyses and environment measures. Every step logs through JobLogUtil under the job execution
 * id, which is passed on implicitly.
 */
package brimeVel.controller

import java.io.{PrintWriter, StringWriter}

import ades.dao.ContributorDao
import ades.dao.quality.{AnalysisDao, FinalitySamplingDao, OperationDao, SampleDao, SpecimenDao}
import ades.model.Contributor
import ades.model.siq.{Analysis, Operation, Sample}
import api.Model
import fr.aquasys.daeau.job.model.{GenericData, JobParameters, JobState}
import fr.aquasys.daeau.quality.domain.{QualitometerLinks, QualitometerWithLinks}
import fr.aquasys.daeau.quality.itf.{QualitometerDao, QualitometerPointDao, QualitometerPointOperationsEnvDao}
import fr.aquasys.daeau.quality.model.QualitometerPoint
import fr.aquasys.daeau.referentials.city.itf.CityDao
import fr.aquasys.daeau.referentials.city.model.City
import fr.aquasys.daeau.referentials.fraction.itf.FractionDao
import fr.aquasys.daeau.referentials.methode.itf.MethodDao
import fr.aquasys.daeau.referentials.parameter.itf.ParameterDao
import fr.aquasys.daeau.referentials.support.itf.SupportDao
import fr.aquasys.daeau.referentials.unit.itf.UnitDao
import fr.aquasys.daeau.referentials.watermass.domain.WatermassInput
import fr.aquasys.daeau.referentials.watermass.itf.WatermassDao
import fr.aquasys.daeau.referentials.watershed.itf.WatershedDao
import fr.aquasys.daeau.referentials.watershed.model.Watershed
import fr.aquasys.daeau.station.links.watermass.StationWatermass
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.JobLogUtil
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.json.{JsError, JsValue, Json}
import play.api.libs.ws.WSClient
import brimeVel.dao.Aqua6boBrimeVelDao
import brimeVel.domain.callNorsavo.BrimeVelNorsavo
import brimeVel.domain.input.BrimeVelOperationInput
import util.JobParametersUtil.{hasDataTypes, jobLog}
import util.qualito.{FractionUtil, MethodUtil, ParameterUtil, SupportUtil, UnitUtil}
import util.{JobParametersUtil, WSUtil}
import fr.aquasys.daeau.quality.model.Qualitometer
import fr.aquasys.utils.AlgoUtil

import scala.concurrent.{Await, Future}
import scala.concurrent.duration.DurationInt
import scala.util.{Failure, Try}
import scala.collection.mutable.{Map => MMap}

/**
 * All collaborators are injected. The only mutable state is the datesInserted map, which is local
 * to each insertBrimeVel call, so calls share no state through the controller.
 */
@Singleton
class BrimeVelController @Inject()(implicit ws: WSClient, logUtil: LogUtil,
                                              aqua6boBrimeVelDao: Aqua6boBrimeVelDao,
                                              sampleDao: SampleDao, specimenDao: SpecimenDao,
                                              operationDao: OperationDao, analysisDao: AnalysisDao,
                                              finalitySamplingDao: FinalitySamplingDao, contributorDao: ContributorDao,
                                              cityDao: CityDao, JobLogUtil : JobLogUtil, qualitometerDao: QualitometerDao,
                                              parameterDao: ParameterDao, qualitometerPointDao: QualitometerPointDao,
                                              unitDao: UnitDao, fractionDao: FractionDao, supportDao: SupportDao,
                                              methodDao: MethodDao, watershedDao: WatershedDao, watermassDao: WatermassDao,
                                              qualitoPointOperationsEnvDao: QualitometerPointOperationsEnvDao,
                                              db: Database) extends Model {
  /**
   * This is the topic the model declares. execute, however, starts work only for
   * INTEGRATION_SURFACE_QUALITOMETER.
   */
  override def getRoutingKey(): String = IntegrationEngineRouting.SURFACE_QUALITOMETER_MODEL_TOPIC

  /**
   * Records the exception message as an ERROR entry for the job, with an empty station code.
   */
  override def handleError(e: Exception, jobExecutionId: Long): Unit = {
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
  }

  /**
   * Any other routing key is only logged. The ids returned by integration are discarded on this
   * path.
   */
  override def execute(routingKey: String, message: JsValue): Unit = {
    routingKey match {
      case IntegrationEngineRouting.INTEGRATION_SURFACE_QUALITOMETER =>
        integration(message)
      case _: String => logUtil.info("Bad routing key => " + routingKey)
    }
  }

  /**
   * Runs the same import synchronously and returns a JSON array with one GenericData per imported
   * station id, with both dates set to now. The array is empty when parsing fails or nothing was
   * imported.
   */
  def executeManually(message: JsValue): String = {
    val results = integration(message)
    Json.toJson(results.map(id => GenericData(DateTime.now(), DateTime.now(), None, id))).toString()
  }

  /**
   * Returns the ids of stations whose operations were processed. Every failure path (bad JSON,
   * missing token, missing parameters, any exception) yields an empty Seq rather than an error.
   */
  def integration(message: JsValue): Seq[Int] = {
    message.validate[JobParameters].fold(errors => {
      logUtil.error("Fail to parse json :\n" + JsError.toJson(errors).toString())
      Seq()
    }, parameters => {
      // Without APPLICATION_TOKEN in the environment, the job is marked as failed before any
      // station is touched.
      if(sys.env.get("APPLICATION_TOKEN").isEmpty) {
        JobLogUtil.log(parameters.jobExecutionId, JobState.ERROR, "APPLICATION_TOKEN env is not in .env", "")
        Seq()
      } else {
        try {
          // hasDataTypes gives three flags. si decides whether a known station's description is
          // refreshed. di or dfi decides whether operations are imported, and dfi also makes
          // operationAnalysisIntegration purge existing data first.
          val (si, di, dfi) = hasDataTypes(parameters)
          implicit val jobExecutionId: Long = parameters.jobExecutionId

          parameters.parameters match {
            case Some(codes) =>
              val importedIds = codes.flatMap { code =>
                // Runs once per code, before any work on that code.
                JobLogUtil.checkExecutionAbort(jobExecutionId)
                JobLogUtil.log(jobExecutionId, JobState.INFO, s"Start integration for station with code : " + code, code)
                val optStationId = stationIntegration(si, code)
                optStationId match {
                  case Some(id) =>
                    // A station found while both di and dfi are false was still written by
                    // stationIntegration, but its id is left out of the result.
                    if (di || dfi) {
                      operationAnalysisIntegration(dfi, id, code, parameters)
                      JobLogUtil.log(jobExecutionId, JobState.INFO, s"End integration for station with code : " + code, code)
                      Seq(id.toInt)
                    } else Seq()
                  case _ =>
                    JobLogUtil.log(jobExecutionId, JobState.WARNING, s"Station not found", code)
                    Seq()
                }
              }
              // Logs the imported ids comma-joined, for example "12,15", or an empty string when
              // none were imported.
              JobLogUtil.log(jobExecutionId, JobState.STATION_IDS, importedIds.mkString(","), "")
              importedIds
            case _ =>
              JobLogUtil.log(jobExecutionId, JobState.WARNING, s"Parameters is not present", "")
              Seq()
          }
        } catch {
          // InterruptedException is rethrown instead of being swallowed, so it leaves integration
          // rather than becoming an empty result.
          case e: InterruptedException => throw e
          // Any other exception ends the whole run. Stations already written before it stay in the
          // database, but the returned Seq is empty, and the stack trace goes both to standard
          // output and to the log.
          case e: Exception =>
          e.printStackTrace()
          val sw = new StringWriter
          val pw = new PrintWriter(sw)
          e.printStackTrace(pw)
          logUtil.error("Error : " + e.getClass.getName + " : " + e.getMessage + " \n " + sw.toString)
          JobLogUtil.log(parameters.jobExecutionId, JobState.ERROR, e.getMessage, "")
          Seq()
        }
      }
    })
  }

  /**
   * Returns the database id of the station, or None. For a known code with integration false, the
   * existing id is returned with no remote call. Otherwise the description is fetched and written.
   * integration is the first parameter, so a caller must pass it or name code explicitly.
   */
  def stationIntegration(integration : Boolean = true, code : String)(implicit jobExecutionId : Long) : Option[Double] = {
    qualitometerDao.get(code) match {
      case Some(station) =>
        if (integration) {
          aqua6boBrimeVelDao.getStation(code, Some(jobExecutionId)) match {
            case Some(s) =>
              // Resolves the basin: an existing watershed's id is reused; otherwise a watershed is
              // created with id 0 and the id returned by create is used.
              val bassinid = if (s.basinCode.isDefined){
                val watershed = watershedDao.getbyCode(s.basinCode.get)
                if (watershed.isDefined){
                  Some(watershed.get.id)
                }else{
                  val watershedId = watershedDao.create(Watershed(0, s.basinCode, s.basinName))
                  Some(watershedId.get.toDouble)
                }
              }else{
                None
              }
              // Passing the existing station.id makes createOrUpdateQualitometer take the update
              // path.
              val qualito = s.toQualitometer(station.id, Some(jobExecutionId), bassinid, Some(1))
              // The water mass referential entry is created only when its code is unknown. In both
              // cases the code is passed on, so the station-to-water-mass link is written.
              val watermassCode = if (s.waterMassCode.isDefined){
                val watermass= watermassDao.get(s.waterMassCode.get)
                if (watermass.isDefined){
                  s.waterMassCode
                }else{
                  watermassDao.create(WatermassInput(s.waterMassCode.get, s.waterMassEuCode, s.waterMassName,
                    None, None, None, None, None, None, None, None, None, None,
                    None, None, None, None, None, None, None, None, None))
                  s.waterMassCode
                }
              }else{
                None
              }
              createOrUpdateQualitometer(qualito, Some(jobExecutionId), watermassCode)
            // If Aqua6BO has no description, the Norsavo service is tried with the known id, so it
            // ends in an update, not a second station.
            case _ => getNorsavoStation(code, station.id)
          }
        }
        else Some(station.id)
      case _ =>
        // For an unknown code, the same basin and water mass resolution runs, but with id 0, which
        // leads to an insert.
        aqua6boBrimeVelDao.getStation(code, Some(jobExecutionId)) match {
          case Some(station) =>
            val bassinid = if (station.basinCode.isDefined){
              val watershed = watershedDao.getbyCode(station.basinCode.get)
              if (watershed.isDefined){
                Some(watershed.get.id)
              }else{
                val watershedId = watershedDao.create(Watershed(0, station.basinCode, station.basinName))
                Some(watershedId.get.toDouble)
              }
            }else{
              None
            }
            val qualito = station.toQualitometer(0, Some(jobExecutionId), bassinid, Some(1))
            val watermassCode = if (station.waterMassCode.isDefined){
              val watermass = watermassDao.get(station.waterMassCode.get)
              if (watermass.isDefined){
                station.waterMassCode
              }else{
                watermassDao.create(WatermassInput(station.waterMassCode.get, station.waterMassEuCode, station.waterMassName,
                  None, None, None, None, None, None, None, None, None, None,
                  None, None, None, None, None, None, None, None, None))
                station.waterMassCode
              }
            }else{
              None
            }
            createOrUpdateQualitometer(qualito, Some(jobExecutionId), watermassCode)
          // Id 0 makes the Norsavo result go through insertion.
          case _ => getNorsavoStation(code, 0)
        }
    }
  }

  /**
   * Queries the remote feature service for the station code and blocks until an answer arrives. A
   * parsed result is converted with the given stationId, so id 0 inserts and a positive id
   * updates. A failure is logged and gives None.
   */
  private def getNorsavoStation(code : String, stationId : Double)(implicit jobExecutionId: Long) : Option[Double] = {
    JobLogUtil.log(jobExecutionId, JobState.INFO, "Station not found with Aqua6BO, calling Norsavo WS...", code)

    // The base address can be overridden with NORSAVO_STQ_URL. The query asks for
    // StationMesureEauxSurface features whose CdStationMesureEauxSurface equals the code, returned
    // as GeoJSON.
    val url = sys.env.getOrElse("NORSAVO_STQ_URL", "http://services.norsavo.eaufrance.fr/geo/stq") + "?SERVICE=WFS&REQUEST=getFeature&VERSION=1.1.0" +
      "&srsName=epsg%3A4326&TYPENAME=StationMesureEauxSurface&FILTER=%3CFilter%3E%3CPropertyIsEqualTo%3E" +
      s"%3CPropertyName%3ECdStationMesureEauxSurface%3C/PropertyName%3E%3CLiteral%3E$code%3C/Literal%3E" +
      "%3C/PropertyIsEqualTo%3E%3C/Filter%3E&outputFormat=application/json%3B%20subtype%3Dgeojson" +
      "&pk_vid=44c7655ea6adbb2d1591623913ffe154"

    // Here Left carries the parsed result and Right carries the failure, the reverse of the usual
    // Either convention; the match below follows this.
    val future : Future[Either[BrimeVelNorsavo, Exception]] =
      WSUtil.getWithAuthWithReads[BrimeVelNorsavo](url, BrimeVelNorsavo.readsWS)

    JobLogUtil.log(jobExecutionId, JobState.INFO, s"Calling url : $url", code)
    // Blocks the calling thread for up to 15 minutes. A timeout raises TimeoutException, which the
    // catch in integration turns into a failed run.
    Await.result(future, 15.minutes) match {
      case Left(qualitoNorsavo) =>
        val qualito = qualitoNorsavo.toQualitometer(stationId, jobExecutionId)
        createOrUpdateQualitometer(qualito, Some(jobExecutionId))
      case Right(e) =>
        logUtil.printError(e)
        JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during Norsavo WS call : " + e.getMessage, code)
        None
    }
  }

  /**
   * Writes the station and a link set holding at most the water mass link; every other link field
   * is None. A positive id means update, and anything else means insert. Returns the given id on
   * update even when no row changed, and the new id on insert only when the insert reports at
   * least one row.
   */
  def createOrUpdateQualitometer(qualito : Qualitometer, jobExecutionId : Option[Long], watermassCode : Option[String] = None) : Option[Double] = {
    val watermass = if (watermassCode.isDefined){
      // The link is keyed by qualito.id, which is 0 on the insert path.
      Some(Seq(StationWatermass(qualito.id, watermassCode.get, None, None, None)))
    }else None
    val qualitoLinks: QualitometerLinks = QualitometerLinks(0, None, None, None, None, None, None, watermass, None, None, None, None, None, None, None, None, None, None, None, None, None)

    if (qualito.id > 0) {
      if (qualito.townCode.isDefined) {
        // The town is registered with a placeholder name, the code wrapped in angle brackets (for
        // example "59350" gives "<59350>"), on every write that carries a town code.
        cityDao.createCities(Seq(City(qualito.townCode.get, Some("<" + qualito.townCode.get + ">"))))
      }
      val updatedRows = qualitometerDao.update(QualitometerWithLinks(qualito, qualitoLinks))
      // Zero updated rows produce no log entry, but the id is still returned.
      if(updatedRows > 0) {
        jobLog(jobExecutionId, JobState.SUCCESS, "Station description updated successfully", qualito.code, "")
      }
      Some(qualito.id)
    }
    else {
      if (qualito.townCode.isDefined) {
        cityDao.createCities(Seq(City(qualito.townCode.get, Some("<" + qualito.townCode.get + ">"))))
      }
      qualitometerDao.insert(QualitometerWithLinks(qualito, qualitoLinks)) match {
        // insert yields a (row count, new id) pair; a non-positive row count falls through to the
        // error case.
        case Some((result, id)) if result > 0 =>
          jobLog(jobExecutionId, JobState.SUCCESS, "Station description created successfully", qualito.code, "")
          Some(id)
        case _ =>
          jobLog(jobExecutionId, JobState.ERROR, "Error during surface qualitometer creation", qualito.code, "")
          None
      }
    }
  }

  /**
   * With dfi, all station data is purged first. The last stored operation's start then becomes the
   * lower date bound, so only newer operations are requested. After a purge, this lookup runs on
   * the purged data.
   */
  def operationAnalysisIntegration(dfi : Boolean, stationId : Double, code : String, parameters : JobParameters)
                                  (implicit jobExecutionId: Long): Unit = {
    if (dfi) {
      JobLogUtil.log(parameters.jobExecutionId, JobState.INFO, "Purge all data for qualitometer : " + code, code)
      operationDao.purgeAll(code, stationId)
    }
    val beginDate = operationDao.getLastOperation(code) match {
      case Some(operation) => Some(operation.start)
      case _ => None
    }

    // lightMode is requested here. insertBrimeVel is called with purge false and the default
    // purgeAtStart true, so stored data from the earliest fetched date onward is purged again
    // before insertion.
    val operationAnalysis = aqua6boBrimeVelDao.getOperationAnalysis(code, beginDate, Some(jobExecutionId), parameters.filters, lightMode = true)
    operationAnalysis match {
      // Some(empty) is logged as NOTHING_TO_DO. None is logged as a retrieval warning, and nothing
      // is inserted.
      case Some(values) => if (values.nonEmpty){
        // Counts analyses across operations; an operation without analyses adds 0. For example,
        // lists of 2, none and 5 give 7.
        val analysis = values.flatMap(o => o.analysis.getOrElse(Seq())).length
        JobLogUtil.log(jobExecutionId, JobState.INFO, s"End call Aqua6BO, ${values.length} operations, $analysis analysis found.", code)
        insertBrimeVel(values, code, stationId, Some(jobExecutionId), purge = false)
      } else{
        JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, s"No data found for surface qualitometer for code : $code", code)
      }
      case _ => JobLogUtil.log(jobExecutionId, JobState.WARNING, s"Error on data recuperation for surface qualitometer for code : $code", code)
    }
  }

  /**
   * Writes a batch of operations for one station inside a Try. A failure is logged as ERROR and
   * not rethrown, so writes made before the failure remain. file only labels log messages.
   * pointsId, when given, replaces point lookup, and filterProducer restricts operations to the
   * listed producer ids.
   */
  def insertBrimeVel(operations : Seq[BrimeVelOperationInput], code : String, stationId : Double, jobExecutionId : Option[Long],
                                purge : Boolean, purgeAtStart : Boolean = true, file : Option[String] = None, pointsId : Option[Seq[Double]] = None,
                                filterProducer : Option[Seq[Int]] = None): Unit = {
    val name = if (file.isDefined) file.get else ""
    if (operations.isEmpty){
      jobLog(jobExecutionId, JobState.NOTHING_TO_DO, s"No operation to insert${file.map(n => s" ($n)").getOrElse("")}", code, name)
    } else {
      val importResult = Try {
        // The earliest operation date bounds the purge, so stored data from that date onward is
        // replaced by this batch.
        val beginDate = operations.minBy(_.dateOperation.getMillis).dateOperation
        if (purgeAtStart) {
          operationDao.purgeData(code, stationId, beginDate)
        }

        // Referential codes are gathered from every analysis, keeping order and duplicates, and
        // are handed to the util handlers before any operation refers to them.
        val flattenAnalysis = operations.filter(_.analysis.isDefined).flatMap(operation => operation.analysis.get)
        val parameters = flattenAnalysis.map(analysis => (analysis.parameterCode, analysis.parameterName))
        val units = flattenAnalysis.flatMap(analysis => analysis.unitCode.map(unit => (unit, analysis.unitSymbol)))
        val listFractionsId = flattenAnalysis.filter(_.fractionCode.isDefined).map(_.fractionCode.get);
        val listMethodesId = flattenAnalysis.filter(_.methodCode.isDefined).map(_.methodCode.get);
        val listSupportsId = flattenAnalysis.filter(_.supportCode.isDefined).map(_.supportCode.get);

        // With a job id, the handlers log through JobLogUtil under it; without one, the NoLog
        // variants run.
        if (jobExecutionId.isDefined) {
          val jobExecId = jobExecutionId.get
          ParameterUtil.handleParameters(parameters)(logUtil, JobLogUtil, parameterDao, db, jobExecId)
          UnitUtil.handleUnits(units)(logUtil, JobLogUtil, unitDao, db, jobExecId);
          FractionUtil.handleFractions(listFractionsId)(logUtil, JobLogUtil, fractionDao, db, jobExecId);
          SupportUtil.handleSupports(listSupportsId)(logUtil, JobLogUtil, supportDao, db, jobExecId);
          MethodUtil.handleMethods(listMethodesId)(logUtil, JobLogUtil, methodDao, db, jobExecId);
        } else {
          ParameterUtil.handleParametersNoLog(parameters)(parameterDao, db)
          UnitUtil.handleUnitsNoLog(units)(unitDao, db);
          SupportUtil.handleSupportsNoLog(listSupportsId)(supportDao, db);
          MethodUtil.handleMethodNoLog(listMethodesId)(methodDao, db);
        }

        // Contributors come from analysis producers, samplers and laboratories, plus operation
        // producers. A missing name falls back to the code. Codes are made unique, and entries
        // with an empty code are dropped.
        val producers = flattenAnalysis.filter(_.producerCode.isDefined).map(analysis => (analysis.producerCode.get, analysis.producerName.getOrElse(analysis.producerCode.get)))
        val operationProducers = operations.filter(_.producerCode.isDefined).map(operation => (operation.producerCode.get, operation.producerName.getOrElse(operation.producerCode.get)))
        val samplers = flattenAnalysis.filter(_.samplerCode.isDefined).map(analysis => (analysis.samplerCode.get, analysis.samplerName.getOrElse(analysis.samplerCode.get)))
        val laboratories = flattenAnalysis.filter(_.laboratoryCode.isDefined).map(analysis => (analysis.laboratoryCode.get, analysis.laboratoryName.getOrElse(analysis.laboratoryCode.get)))
        val allContributors = AlgoUtil.uniqBy(producers ++ samplers ++ laboratories ++ operationProducers, { v : (String, String) => v._1}).distinct.filter(_._1.length > 0)

        val contributors: Seq[Contributor] = allContributors.map(value => {
          // a 14-character code is stored as SIRET, any other as NORSAVO code
          val siretOrNorsavo = if (value._1.length == 14) (Some(value._1), None) else (None, Some(value._1))
          val contributor = Contributor(0, value._2, siretOrNorsavo._1, siretOrNorsavo._2,
            None, None, None, None, None, None, None, None, None, None,
            None, None, None, None, None, None, None, None, None, None, jobExecutionId)
          // getOrInsert supplies the stored id in place of 0, using 0 as the job id when none is
          // given.
          contributor.copy(id = contributorDao.getOrInsert(contributor, jobExecutionId.getOrElse(0)))
        })

        // Counts inserted operations per date minus one: the first insert for a date stores 0, the
        // second 1, and so on. This only matters when pointsId is given.
        val datesInserted = MMap.empty[DateTime, Int]
        // The accumulator holds operations inserted, samples inserted, analyses inserted, warnings
        // and errors, in the order used by the summary message.
        val result = operations.foldLeft((0, 0, 0, 0, 0))((acc, operation) => {
          // Uses the operation's producer code, otherwise the first producer code found among its
          // analyses.
          val producerCode ={
            operation.producerCode match {
              case Some(code) => Some(code)
              case _ =>
                operation.analysis match{
                  case Some(analysis) => if (analysis.nonEmpty) analysis.flatMap(_.producerCode).headOption else None
                  case _ => None
                }
            }
          }

          val producer = findContributor(producerCode, contributors)
          val myProducerId = getContributorId(producer)

          // When filterProducer is set, an operation is skipped with the counts unchanged if its
          // producer is unresolved or its id (truncated to Int) is not listed.
          if (filterProducer.isDefined && (myProducerId.isEmpty || !filterProducer.get.contains(myProducerId.get.toInt))) {
            acc
          } else {
            val samplerCode = {
              operation.samplerCode match {
                case Some(code) => Some(code)
                case _ =>
                  operation.analysis match {
                    case Some(analysis) => if (analysis.nonEmpty) analysis.flatMap(_.samplerCode).headOption else None
                    case _ => None
                  }
              }
            }

            val sampler = findContributor(samplerCode, contributors)
            val samplerId = getContributorId(sampler)
            val qualitometerPointId =
              // With pointsId, operations on the same date take successive points. Given points a,
              // b, c, the first operation takes a, the second b, the third c, and a fourth gets
              // None.
              pointsId match {
                case Some(points) =>
                  datesInserted.get(operation.dateOperation) match {
                    case Some(i) => points.lift(i + 1)
                    case _ => points.headOption
                  }
                case _ =>
                  // Without pointsId, the station's points with the operation's codePoint are
                  // searched. Because && binds tighter than ||, a point matches if it has no
                  // start, or starts before the date and has no end or ends after it, or starts
                  // exactly on the date whatever its end.
                  val listPoints = qualitometerPointDao.find(stationId, operation.codePoint)
                  if (listPoints.isDefined){
                    val exist = listPoints.get.find(p =>
                      p.start.isEmpty || (p.start.get.isBefore(operation.dateOperation) &&
                      (p.end.isEmpty || p.end.get.isAfter(operation.dateOperation)) ||
                      p.start.get.isEqual(operation.dateOperation))
                    )
                    if (exist.isDefined) {
                      exist.get.codepoint
                    }
                    else{
                      // Otherwise, a point starting after the date has its start moved back to the
                      // operation date through updateDate, keyed by its type, and is reused.
                      val exist = listPoints.get.find(p => p.start.get.isAfter(operation.dateOperation))
                      if (exist.isDefined){
                        qualitometerPointDao.updateDate(stationId, exist.get.typ, Some(operation.dateOperation))
                        exist.get.codepoint
                      }else{
                        // With no point covering or following the date, a new point starting on
                        // the operation date is inserted with the operation's codePoint.
                        val pointToInsert = QualitometerPoint(stationId, None, None, None, Some(operation.dateOperation), None, None, None, None, operation.codePoint, None)
                        val pointInserted = qualitometerPointDao.insert(pointToInsert, stationId)
                        JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "Point is create", code, name)

                        if (pointInserted.isDefined) {
                          pointInserted.get.codepoint
                        } else None
                      }
                    }
                  }else{
                    // When the search returns None, the new point's code is the operation's
                    // support code as a string, not codePoint.
                    val pointToInsert = QualitometerPoint(stationId, None, None, None, Some(operation.dateOperation), None, None, None, None, operation.supportCode.map(_.toString), None)
                    val pointInserted = qualitometerPointDao.insert(pointToInsert, stationId)
                    JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "Point is create", code, name)
                    if (pointInserted.isDefined) {
                      pointInserted.get.codepoint
                    } else None
                  }
              }

            // The operation gets the resolved producer, sampler and point ids, with the job id
            // truncated to Int.
            val operationToInsert: Operation = Operation.toOperation(operation, stationId, myProducerId, qualitometerPointId, jobExecutionId.map(_.toInt), samplerId)
            // None from insert is logged as an existing operation and counted in the error slot;
            // no sample is written for it.
            operationDao.insert(operationToInsert, jobExecutionId) match {
              case Some(operationInsertId) =>
                val operationInserted: Operation = operationToInsert.copy(id = operationInsertId)
                // The per-date counter advances only after a successful insert, so skipped or
                // duplicate operations do not shift point selection.
                datesInserted(operation.dateOperation) = datesInserted.get(operation.dateOperation).map(v => v + 1).getOrElse(0)

                val sampleToInsert = Sample.toSample(operationInserted, stationId)
                val (statut, analysisCount) = sampleDao.insert(sampleToInsert) match {
                  case Some(sampleInsertId) =>
                    val sampleInserted = sampleToInsert.copy(id = sampleInsertId)
                    val analysisCount = operation.analysis match {
                      case Some(analysisInput) =>
                        // Each analysis resolves its own producer and laboratory from its own
                        // codes, independently of the operation's producer.
                        val listOfAnalysis: Seq[Analysis] = analysisInput.map { analysis =>
                          val producerId = getContributorId(findContributor(analysis.producerCode, contributors))
                          val laboId = getContributorId(findContributor(analysis.laboratoryCode, contributors))
                          Analysis.toAnalysis(analysis, sampleInserted.id, stationId, producerId, laboId)
                        }
                        // With purge, matching stored analyses are removed before the insert.
                        // operationAnalysisIntegration passes false.
                        if (purge) {
                          analysisDao.remove(code, listOfAnalysis)
                        }
                        analysisDao.insert(code, listOfAnalysis)
                        listOfAnalysis.length
                      case _ =>
                        JobParametersUtil.jobLog(jobExecutionId, JobState.NOTHING_TO_DO, s"No analysis found for operation on date : ${operation.dateOperation}" + file.map(file => s" ($file)").getOrElse(""), code, name)
                        0
                    }

                    operation.listMesureEnvironnementale match {
                      case Some(mesureEnvInput) if mesureEnvInput.nonEmpty =>
                        // The purge flag reaches the environment-measure insert as 1 or 0.
                        val typ = if (purge) 1 else 0
                        JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, s"Insert ${mesureEnvInput.size} MesureEnvironnementale for operation on date : ${operation.dateOperation}" + file.map(file => s" ($file)").getOrElse(""), code, name)
                        mesureEnvInput.map(m => {
                          qualitoPointOperationsEnvDao.insert(m, typ)
                        })
                      case _ =>
                    }
                    // Principal info for the sample and the operation is refreshed by sample id
                    // after analyses and measures are stored.
                    sampleDao.majInfoPrincipal(code, sampleInserted.id)
                    operationDao.majInfoPrincipal(code, sampleInserted.id)
                    (true, analysisCount)
                  case _ =>
                    JobParametersUtil.jobLog(jobExecutionId, JobState.WARNING, s"Can't insert sampler for date : ${operation.dateOperation}" + file.map(file => s" ($file)").getOrElse(""), code, name)
                    (false, 0)
                }

                // A stored sample adds one operation, one sample and its analyses. A failed sample
                // still counts the operation, plus one error.
                if (statut) {
                  (acc._1 + 1, acc._2 + 1, acc._3 + analysisCount, acc._4, acc._5)
                } else {
                  (acc._1 + 1, acc._2, acc._3, acc._4, acc._5 + 1)
                }
              case _ =>
                JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "Operation already exists", code, name)
                (acc._1, acc._2, acc._3, acc._4, acc._5 + 1)
            }
          }
        })

        // NOTHING_TO_DO is logged only when no operation, sample or analysis was inserted, for
        // example when every operation already existed.
        if (result._1 <= 0 && result._2 <= 0 && result._3 <= 0) {
          JobParametersUtil.jobLog(jobExecutionId, JobState.NOTHING_TO_DO, s"Nothing new to import" + file.map(file => s" ($file)").getOrElse(""), code, name)
        } else {
          JobParametersUtil.jobLog(jobExecutionId, JobState.SUCCESS, s"${result._1} operation(s) inserted / " +
            s"${result._2} sample(s) inserted / ${result._3} analisys inserted / ${result._4} warning(s) / ${result._5} error(s)" +
            file.map(file => s" ($file)").getOrElse(""), code, name)
        }
      }

      // The caller is not told about a failure; it only appears in the job log and through
      // printError.
      importResult match {
        case Failure(e) => JobParametersUtil.jobLog(jobExecutionId, JobState.ERROR, "Error during data import : " + e.getMessage + file.map(file => s" ($file)").getOrElse(""), code, name)
          logUtil.printError(e)
        case _ =>
      }
    }
  }

  /**
   * Scans the contributors built in insertBrimeVel, whose ids were set by getOrInsert, once per
   * lookup.
   */
  def findContributor(code: Option[String], contributors: Seq[Contributor]): Option[Contributor] = {
    code match {
      // An absent code never matches. Otherwise the first contributor whose NORSAVO code, SIRET or
      // name equals the code is returned.
      case Some(value) => contributors.find(contributor => contributor.norsavo == code || contributor.siret == code || contributor.name == value || contributor.id == value)
      case _ => None
    }
  }

  /**
   * Turns a found contributor's id into a Double. No match gives None, and the operation or
   * analysis is then stored without that contributor.
   */
  def getContributorId(contributorOption: Option[Contributor]): Option[Double] = {
    contributorOption match {
      case Some(value) => Some(value.id.toDouble)
      case _ => None
    }
  }
}
