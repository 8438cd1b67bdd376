package synop.controller

import api.ParametersJob
import domain.MeasureInput
import fr.aquasys.daeau.job.model.JobParameters
import fr.aquasys.daeau.job.model.JobState._
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting.INTEGRATION_SYNOP
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.JobLogUtil
import javax.inject.Inject
import quavoTro.anorms.AnormQuavoTroDao.PLUVIOMETRY
import quavoTro.itf.QuavoTroDao
import synop.dao.SynopStationDao
import synop.dao.http.SynopDao
import synop.domain.SynopStationInput
import util.MeasuresUtil

class SynopController @Inject()(implicit logUtil: LogUtil, val JobLogUtil: JobLogUtil, synopDao: SynopDao,
                                synopStationDao: SynopStationDao, quavoTroDao: QuavoTroDao) extends ParametersJob {

  override def jobKey: String = INTEGRATION_SYNOP

  /** Creates or updates every SYNOP station, then imports its rain measures after the last stored one. */
  override def run(jobParameters: JobParameters): Unit = {
    val jobExecutionId = jobParameters.jobExecutionId
    val user = jobParameters.user
    JobLogUtil.log(jobExecutionId, START_CALL_WS, "Start call SYNOP stations", "")
    synopDao.getStationSynop().flatMap(_.asOpt[Seq[SynopStationInput]]) match {
      case Some(stations) =>
        JobLogUtil.log(jobExecutionId, END_CALL_WS, s"End call SYNOP stations, ${stations.length} stations fetched.", "")
        stations.foreach(station => {
          JobLogUtil.checkExecutionAbort(jobExecutionId)
          val stationId = synopStationDao.getSynopStation(station.code) match {
            case Some(pluviometer) =>
              synopStationDao.updateSynopStation(pluviometer.id, station, user)
              pluviometer.id
            case None => synopStationDao.createSynopStation(station, user)
          }
          val last = quavoTroDao.getLastDateByStation(PLUVIOMETRY, SynopController.RAIN, stationId)
          val measures = synopDao.getMeasures(station.code, last, jobExecutionId).flatMap(_.asOpt[Seq[MeasureInput]]).getOrElse(Seq())
          MeasuresUtil.importLastMeasures(PLUVIOMETRY, station.code, user.getOrElse(""), jobExecutionId,
            measures.map(_.toGenericData(SynopController.RAIN)))(Some(stationId))
        })
      case None => JobLogUtil.log(jobExecutionId, ERROR, "Error while fetching SYNOP stations", "")
    }
  }
}

object SynopController {
  /** The data type of rain measures. */
  val RAIN = 1
}
