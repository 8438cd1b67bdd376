package ixtedor.controller

import api.ParametersJob
import domain.StationParameter
import fr.aquasys.daeau.job.model.JobParameters
import fr.aquasys.daeau.job.model.JobState._
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting.INTEGRATION_HYDRO
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{JobLogUtil, JobUtil}
import ixtedor.dao.http.Aqua6boIxtedorDao
import javax.inject.Inject
import quavoTro.anorms.AnormQuavoTroDao.HYDROMETRY
import quavoTro.itf.QuavoTroDao
import util.MeasuresUtil
import zenleza.dao.ZenlezaStationDao

class IxtedorController @Inject()(implicit logUtil: LogUtil, val JobLogUtil: JobLogUtil, ixtedorDao: Aqua6boIxtedorDao,
                                  stationDao: ZenlezaStationDao, quavoTroDao: QuavoTroDao) extends ParametersJob {

  override def jobKey: String = INTEGRATION_HYDRO

  /**
   * For each station of the parameters (a station code, or a site code that the alvoria referential
   * resolves), imports the Banque Hydro heights (type 4) and flows (type 5) after the last stored ones.
   */
  override def run(jobParameters: JobParameters): Unit = {
    val jobExecutionId = jobParameters.jobExecutionId
    val user = jobParameters.user.getOrElse("")
    JobUtil.getParameters[StationParameter](jobParameters, jobExecutionId, JobLogUtil).foreach(parameter => {
      JobLogUtil.checkExecutionAbort(jobExecutionId)
      ixtedorDao.getAlvoriaCode(parameter.station, jobExecutionId).foreach(code =>
        stationDao.getZenlezaStationHydro(code) match {
          case Some(station) =>
            Seq(4 -> ixtedorDao.getHeights _, 5 -> ixtedorDao.getDebits _).foreach { case (dataType, fetch) =>
              val last = quavoTroDao.getLastDateByStation(HYDROMETRY, dataType, station.id)
              MeasuresUtil.importLastMeasures(HYDROMETRY, code, user, jobExecutionId, fetch(code, last, jobExecutionId))(Some(station.id))
            }
          case None => JobLogUtil.log(jobExecutionId, ERROR, s"Station not found in database: $code", parameter.station)
        })
    })
  }
}
