package zenleza.controller

import api.ParametersJob
import domain.{MeasureInput, StationParameter}
import fr.aquasys.daeau.job.model.JobParameters
import fr.aquasys.daeau.job.model.JobState._
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting.{INTEGRATION_ZENLEZA, ZENLEZA_TOPIC}
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{JobLogUtil, JobUtil}
import javax.inject.Inject
import quavoTro.anorms.AnormQuavoTroDao.{HYDROMETRY, PLUVIOMETRY}
import quavoTro.itf.QuavoTroDao
import synop.controller.SynopController.RAIN
import util.MeasuresUtil
import zenleza.dao.ZenlezaStationDao
import zenleza.dao.http.ZenlezaDao
import zenleza.domain.ZenlezaStationInput

class ZenlezaController @Inject()(implicit logUtil: LogUtil, val JobLogUtil: JobLogUtil, zenlezaDao: ZenlezaDao,
                                  zenlezaStationDao: ZenlezaStationDao, quavoTroDao: QuavoTroDao) extends ParametersJob {

  override def getRoutingKey(): String = ZENLEZA_TOPIC

  override def jobKey: String = INTEGRATION_ZENLEZA

  /**
   * For each station of the parameters, reads its rain, height and flow measures. Rain goes to the rain
   * gauge of that code, created or updated from the answer's station; heights and flows go to the
   * hydrometric station of that code, which must exist.
   */
  override def run(jobParameters: JobParameters): Unit = {
    val jobExecutionId = jobParameters.jobExecutionId
    val user = jobParameters.user
    JobUtil.getParameters[StationParameter](jobParameters, jobExecutionId, JobLogUtil).foreach(parameter => {
      val code = parameter.station
      ZenlezaController.types.foreach { case (typeM, category, dataType) =>
        JobLogUtil.checkExecutionAbort(jobExecutionId)
        JobLogUtil.log(jobExecutionId, START_CALL_WS, s"Start call Zenleza $typeM measures", code)
        zenlezaDao.getMeasures(code, typeM) match {
          case Some(json) =>
            val measures = (json \ "measures").asOpt[Seq[MeasureInput]].getOrElse(Seq()).map(_.toGenericData(dataType))
            JobLogUtil.log(jobExecutionId, END_CALL_WS, s"End call Zenleza $typeM measures, ${measures.length} measures fetched.", code)
            MeasuresUtil.importLastMeasures(category, code, user.getOrElse(""), jobExecutionId, measures)(
              if (category == PLUVIOMETRY) Some(rainGauge((json \ "station").asOpt[ZenlezaStationInput].getOrElse(ZenlezaStationInput(code)), user))
              else hydrometricStation(code, jobExecutionId))
          case None => JobLogUtil.log(jobExecutionId, ERROR, s"Error while fetching Zenleza $typeM measures", code)
        }
      }
    })
  }

  def rainGauge(station: ZenlezaStationInput, user: Option[String]): Int =
    zenlezaStationDao.getZenlezaStation(station.code) match {
      case Some(pluviometer) =>
        zenlezaStationDao.updateZenlezaStation(pluviometer.id, station, user)
        pluviometer.id
      case None => zenlezaStationDao.createZenlezaStation(station, user)
    }

  def hydrometricStation(code: String, jobExecutionId: Long): Option[Int] = {
    val station = zenlezaStationDao.getZenlezaStationHydro(code)
    if (station.isEmpty) JobLogUtil.log(jobExecutionId, ERROR, s"Hydrometric station not found in database: $code", code)
    station.map(_.id)
  }
}

object ZenlezaController {
  /** The measure types asked for, with their category and data type. */
  val types = Seq(("rain", PLUVIOMETRY, RAIN), ("height", HYDROMETRY, 4), ("flow", HYDROMETRY, 5))
}
