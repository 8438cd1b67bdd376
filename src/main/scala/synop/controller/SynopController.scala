/*
 * Runs the SYNOP rain job on the INTEGRATION_SYNOP routing key. integration fetches the station
 * list once, then for each station creates or updates it as a rain gauge. It then fetches that
 * station's measures using its last stored rain date and imports them as pluviometry data of type
 * RAIN through MeasuresUtil.importLastMeasures. The station is written before its measures are
 * fetched, so a station with no new measures is still updated. The abort check runs before each
 * station, and an unreadable station list ends the job with a single ERROR log.
 */
package synop.controller

import api.Model
import domain.MeasureInput
import fr.aquasys.daeau.job.model.JobParameters
import fr.aquasys.daeau.job.model.JobState._
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting.INTEGRATION_SYNOP
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.JobLogUtil
import javax.inject.Inject
import play.api.libs.json.{JsError, JsValue}
import quavoTro.anorms.AnormQuavoTroDao.PLUVIOMETRY
import quavoTro.itf.QuavoTroDao
import synop.dao.SynopStationDao
import synop.dao.http.SynopDao
import synop.domain.SynopStationInput
import util.MeasuresUtil

class SynopController @Inject()(implicit logUtil: LogUtil, JobLogUtil: JobLogUtil, synopDao: SynopDao,
                                synopStationDao: SynopStationDao, quavoTroDao: QuavoTroDao) extends Model {

  override def getRoutingKey(): String = INTEGRATION_SYNOP

  override def handleError(e: Exception, jobExecutionId: Long): Unit = JobLogUtil.log(jobExecutionId, ERROR, e.getMessage, "")

  override def execute(routingKey: String, message: JsValue): Unit = {
    routingKey match {
      case INTEGRATION_SYNOP => integration(message)
      case _: String => logUtil.info("Bad routing key => " + routingKey)
    }
  }

  /** Creates or updates every SYNOP station, then imports its rain measures after the last stored one. */
  def integration(message: JsValue): Unit = {
    message.validate[JobParameters].fold(
      errors => logUtil.error(s"Error validate Json to execute $INTEGRATION_SYNOP :\n${JsError.toJson(errors).toString()}"),
      jobParameters => {
        val jobExecutionId = jobParameters.jobExecutionId
        // user stays an Option for the station DAO calls and becomes an empty string only for the
        // import.
        val user = jobParameters.user
        try {
          JobLogUtil.log(jobExecutionId, START_CALL_WS, "Start call SYNOP stations", "")
          // A failed call and a body that does not read as a list of SynopStationInput both give
          // None and land in the error case.
          synopDao.getStationSynop().flatMap(_.asOpt[Seq[SynopStationInput]]) match {
            case Some(stations) =>
              JobLogUtil.log(jobExecutionId, END_CALL_WS, s"End call SYNOP stations, ${stations.length} stations fetched.", "")
              stations.foreach(station => {
                JobLogUtil.checkExecutionAbort(jobExecutionId)
                // A known code is updated in place and keeps its id; an unknown code is created
                // and its new id is used for the last-date lookup and the import.
                val stationId = synopStationDao.getSynopStation(station.code) match {
                  case Some(pluviometer) =>
                    synopStationDao.updateSynopStation(pluviometer.id, station, user)
                    pluviometer.id
                  case None => synopStationDao.createSynopStation(station, user)
                }
                // The same last date is sent to getMeasures and is applied again by the
                // ADD_LAST_DATA mode inside the import, through the same lastDate query.
                val last = quavoTroDao.getLastDateByStation(PLUVIOMETRY, SynopController.RAIN, stationId)
                // A failed call or an unreadable body becomes an empty list, which
                // importLastMeasures logs as NOTHING_TO_DO rather than as an error.
                val measures = synopDao.getMeasures(station.code, last, jobExecutionId).flatMap(_.asOpt[Seq[MeasureInput]]).getOrElse(Seq())
                MeasuresUtil.importLastMeasures(PLUVIOMETRY, station.code, user.getOrElse(""), jobExecutionId,
                  measures.map(_.toGenericData(SynopController.RAIN)))(Some(stationId))
              })
            case None => JobLogUtil.log(jobExecutionId, ERROR, "Error while fetching SYNOP stations", "")
          }
        } catch {
          case _: InterruptedException =>
        }
      })
  }
}

/**
 * RAIN (1) is the data type of rain rows in the pluviometry table; ZenlezaController reuses it for
 * its rain measures.
 */
object SynopController {
  /** The data type of rain measures. */
  val RAIN = 1
}
