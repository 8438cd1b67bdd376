/*
 * Consumes the InfoTerre routing key and imports boreholes as installations. integration reads the
 * filter and loads all Norsavo codes once. It then collects boreholes for each department, town
 * and BSS id through InfoTerreUtil, and inserts every borehole whose code has no installation yet.
 * A single SUCCESS entry ends the job with the counts, and a message that fails validation is only
 * logged.
 */
package infoTerre

import api.Model
import fr.aquasys.daeau.installation.itf.InstallationDao
import fr.aquasys.daeau.job.model.JobState.{ERROR, SUCCESS}
import fr.aquasys.daeau.job.model.JobParameters
import fr.aquasys.daeau.referentials.norsavoCode.dao.NorsavoCodeDao
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{JobLogUtil, JobUtil}
import javax.inject.{Inject, Singleton}
import play.api.libs.json.{JsError, JsValue}
import util.InfoTerreUtil

@Singleton
class InfoTerreController @Inject()(implicit logUtil: LogUtil, JobLogUtil: JobLogUtil, installationDao: InstallationDao,
                                    norsavoCodeDao: NorsavoCodeDao) extends Model {

  override def getRoutingKey(): String = IntegrationEngineRouting.INTEGRATION_INFOTERRE

  override def handleError(e: Exception, jobExecutionId: Long): Unit = JobLogUtil.log(jobExecutionId, ERROR, e.getMessage, "")

  override def execute(routingKey: String, message: JsValue): Unit = {
    routingKey match {
      case IntegrationEngineRouting.INTEGRATION_INFOTERRE => integration(message)
      // Any other routing key is logged and ignored.
      case _: String => logUtil.info("Bad routing key => " + routingKey)
    }
  }

  /**
   * Reads the boreholes of the departments, towns and BSS ids of the filter, and stores each one
   * that is not yet there as an installation.
   */
  def integration(message: JsValue): Unit = {
    message.validate[JobParameters].fold(
      errors => logUtil.error("Fail to parse json :\n" + JsError.toJson(errors).toString()),
      jobParameters => {
        val jobExecutionId = jobParameters.jobExecutionId
        val filter = JobUtil.getFilters[InfoTerreFilter](jobParameters, jobExecutionId, JobLogUtil, InfoTerreFilter())
        val norsavoCodes = norsavoCodeDao.getAll
        val boreholes =
          // The three lists are concatenated as they come, so a borehole matched by two criteria
          // appears twice and counts twice in the number read.
          filter.departments.getOrElse(Seq()).flatMap(InfoTerreUtil.getInfoTerreBoreholesByDeptment(_, Seq(), 0, norsavoCodes, jobExecutionId)) ++
            filter.cities.getOrElse(Seq()).flatMap(InfoTerreUtil.getInfoTerreBoreholesByCity(_, Seq(), 0, norsavoCodes, jobExecutionId)) ++
            filter.bssCodes.getOrElse(Seq()).flatMap(InfoTerreUtil.getInfoTerreBoreholesByBSS(_, Seq(), 0, norsavoCodes, jobExecutionId))
        val inserted = boreholes.flatMap { borehole =>
          JobLogUtil.checkExecutionAbort(jobExecutionId)
          // Only Some results of insert are kept, so existing codes and inserts that give None are
          // not counted as created.
          if (installationDao.get(borehole.code).isEmpty) installationDao.insert(borehole.toInstallation) else None
        }
        JobLogUtil.log(jobExecutionId, SUCCESS, s"${boreholes.size} boreholes read, ${inserted.size} installations created", "")
      })
  }
}
