/*
 * Runs the Zenleza job. execute accepts INTEGRATION_ZENLEZA, while getRoutingKey answers
 * ZENLEZA_TOPIC. integration loops over the station parameters and, for each one, over the three
 * entries of types. Each entry makes one getMeasures call and converts the measures to GenericData
 * of its data type. It passes them to MeasuresUtil.importLastMeasures with a by-name station
 * lookup: rainGauge for rain, hydrometricStation for heights and flows. Because that argument is
 * by-name, the rain gauge is written, and a missing hydrometric station logged, only when some
 * measures were fetched.
 */
package zenleza.controller

import api.Model
import domain.{MeasureInput, StationParameter}
import fr.aquasys.daeau.job.model.JobParameters
import fr.aquasys.daeau.job.model.JobState._
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting.{INTEGRATION_ZENLEZA, ZENLEZA_TOPIC}
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{JobLogUtil, JobUtil}
import javax.inject.Inject
import play.api.libs.json.{JsError, JsValue}
import quavoTro.anorms.AnormQuavoTroDao.{HYDROMETRY, PLUVIOMETRY}
import quavoTro.itf.QuavoTroDao
import synop.controller.SynopController.RAIN
import util.MeasuresUtil
import zenleza.dao.ZenlezaStationDao
import zenleza.dao.http.ZenlezaDao
import zenleza.domain.ZenlezaStationInput

class ZenlezaController @Inject()(implicit logUtil: LogUtil, JobLogUtil: JobLogUtil, zenlezaDao: ZenlezaDao,
                                  zenlezaStationDao: ZenlezaStationDao, quavoTroDao: QuavoTroDao) extends Model {

  override def getRoutingKey(): String = ZENLEZA_TOPIC

  override def handleError(e: Exception, jobExecutionId: Long): Unit = JobLogUtil.log(jobExecutionId, ERROR, e.getMessage, "")

  override def execute(routingKey: String, message: JsValue): Unit = {
    routingKey match {
      case INTEGRATION_ZENLEZA => integration(message)
      case _: String => logUtil.info("Bad routing key => " + routingKey)
    }
  }

  /**
   * For each station of the parameters, reads its rain, height and flow measures. Rain goes to the rain
   * gauge of that code, created or updated from the answer's station; heights and flows go to the
   * hydrometric station of that code, which must exist.
   */
  def integration(message: JsValue): Unit = {
    message.validate[JobParameters].fold(
      errors => logUtil.error(s"Error validate Json to execute $INTEGRATION_ZENLEZA :\n${JsError.toJson(errors).toString()}"),
      jobParameters => {
        val jobExecutionId = jobParameters.jobExecutionId
        val user = jobParameters.user
        try {
          JobUtil.getParameters[StationParameter](jobParameters, jobExecutionId, JobLogUtil).foreach(parameter => {
            val code = parameter.station
            ZenlezaController.types.foreach { case (measureType, category, dataType) =>
              // The abort check runs before each of the three calls, so a stop takes effect
              // between measure types as well as between stations.
              JobLogUtil.checkExecutionAbort(jobExecutionId)
              JobLogUtil.log(jobExecutionId, START_CALL_WS, s"Start call Zenleza $measureType measures", code)
              zenlezaDao.getMeasures(code, measureType) match {
                case Some(json) =>
                  // A missing or unreadable measures field gives an empty list, so the END_CALL_WS
                  // log reports 0 and the import logs NOTHING_TO_DO.
                  val measures = (json \ "measures").asOpt[Seq[MeasureInput]].getOrElse(Seq()).map(_.toGenericData(dataType))
                  JobLogUtil.log(jobExecutionId, END_CALL_WS, s"End call Zenleza $measureType measures, ${measures.length} measures fetched.", code)
                  // When the answer has no readable station object, the rain gauge is built from
                  // the code alone, with name, coordinates and altitude set to None, before it is
                  // created or updated.
                  MeasuresUtil.importLastMeasures(category, code, user.getOrElse(""), jobExecutionId, measures)(
                    if (category == PLUVIOMETRY) Some(rainGauge((json \ "station").asOpt[ZenlezaStationInput].getOrElse(ZenlezaStationInput(code)), user))
                    else hydrometricStation(code, jobExecutionId))
                // None means the call failed; the loop logs it and carries on with the next type.
                case None => JobLogUtil.log(jobExecutionId, ERROR, s"Error while fetching Zenleza $measureType measures", code)
              }
            }
          })
        } catch {
          case _: InterruptedException =>
        }
      })
  }

  /**
   * Creates or updates the rain gauge from the given description and returns its id; an update
   * keeps the stored id.
   */
  def rainGauge(station: ZenlezaStationInput, user: Option[String]): Int =
    zenlezaStationDao.getZenlezaStation(station.code) match {
      case Some(pluviometer) =>
        zenlezaStationDao.updateZenlezaStation(pluviometer.id, station, user)
        pluviometer.id
      case None => zenlezaStationDao.createZenlezaStation(station, user)
    }

  /**
   * When no stations_hydro row has this code, logs an ERROR and returns None, so
   * importLastMeasures imports nothing for that type. Since heights and flows each call this, one
   * missing code can log the error twice.
   */
  def hydrometricStation(code: String, jobExecutionId: Long): Option[Int] = {
    val station = zenlezaStationDao.getZenlezaStationHydro(code)
    if (station.isEmpty) JobLogUtil.log(jobExecutionId, ERROR, s"Hydrometric station not found in database: $code", code)
    station.map(_.id)
  }
}

/**
 * Each entry is a measure type name, a category and a data type: RAIN (1) for rain, and 4 and 5,
 * the same data types the Ixtedor job uses for heights and flows.
 */
object ZenlezaController {
  /** The measure types asked for, with their category and data type. */
  val types = Seq(("rain", PLUVIOMETRY, RAIN), ("height", HYDROMETRY, 4), ("flow", HYDROMETRY, 5))
}
