/*
 * Runs the hydrometry integration job that arrives on the INTEGRATION_HYDRO routing key. execute
 * dispatches to integration, which reads the job parameters and turns each station parameter into
 * codes through ixtedorDao.getAlvoriaCode. For each code it finds the hydrometric station row.
 * Then, for heights (data type 4) and flows (data type 5), it fetches measures using the last
 * stored date of that type and hands them to MeasuresUtil.importLastMeasures. The abort check runs
 * once per parameter, before any call for it, so a stop request takes effect between stations.
 * handleError writes the exception message as an ERROR job log.
 */
package ixtedor.controller

import api.Model
import domain.StationParameter
import fr.aquasys.daeau.job.model.JobParameters
import fr.aquasys.daeau.job.model.JobState._
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting.INTEGRATION_HYDRO
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{JobLogUtil, JobUtil}
import ixtedor.dao.http.Aqua6boIxtedorDao
import javax.inject.Inject
import play.api.libs.json.{JsError, JsValue}
import quavoTro.anorms.AnormQuavoTroDao.HYDROMETRY
import quavoTro.itf.QuavoTroDao
import util.MeasuresUtil
import zenleza.dao.ZenlezaStationDao

class IxtedorController @Inject()(implicit logUtil: LogUtil, JobLogUtil: JobLogUtil, ixtedorDao: Aqua6boIxtedorDao,
                                  stationDao: ZenlezaStationDao, quavoTroDao: QuavoTroDao) extends Model {

  override def getRoutingKey(): String = INTEGRATION_HYDRO

  override def handleError(e: Exception, jobExecutionId: Long): Unit = JobLogUtil.log(jobExecutionId, ERROR, e.getMessage, "")

  override def execute(routingKey: String, message: JsValue): Unit = {
    routingKey match {
      case INTEGRATION_HYDRO => integration(message)
      // Any other key is only logged at info level; no job log is written, since the
      // jobExecutionId is inside the message and has not been read.
      case _: String => logUtil.info("Bad routing key => " + routingKey)
    }
  }

  /**
   * For each station of the parameters (a station code, or a site code that the alvoria referential
   * resolves), imports the Banque Hydro heights (type 4) and flows (type 5) after the last stored ones.
   */
  def integration(message: JsValue): Unit = {
    message.validate[JobParameters].fold(
      errors => logUtil.error(s"Error validate Json to execute $INTEGRATION_HYDRO :\n${JsError.toJson(errors).toString()}"),
      jobParameters => {
        val jobExecutionId = jobParameters.jobExecutionId
        val user = jobParameters.user.getOrElse("")
        try {
          JobUtil.getParameters[StationParameter](jobParameters, jobExecutionId, JobLogUtil).foreach(parameter => {
            JobLogUtil.checkExecutionAbort(jobExecutionId)
            ixtedorDao.getAlvoriaCode(parameter.station, jobExecutionId).foreach(code =>
              stationDao.getZenlezaStationHydro(code) match {
                case Some(station) =>
                  // Each pair binds a data type to its fetch method as a function value, so both
                  // types share one last-date lookup and one import call. For example, type 4
                  // reads the last stored height date and passes it to getHeights.
                  Seq(4 -> ixtedorDao.getHeights _, 5 -> ixtedorDao.getDebits _).foreach { case (dataType, fetch) =>
                    val last = quavoTroDao.getLastDateByStation(HYDROMETRY, dataType, station.id)
                    MeasuresUtil.importLastMeasures(HYDROMETRY, code, user, jobExecutionId, fetch(code, last, jobExecutionId))(Some(station.id))
                  }
                case None => JobLogUtil.log(jobExecutionId, ERROR, s"Station not found in database: $code", parameter.station)
              })
          })
        } catch {
          // An InterruptedException ends the loop over parameters with no log; any other exception
          // leaves this method.
          case _: InterruptedException =>
        }
      })
  }
}
