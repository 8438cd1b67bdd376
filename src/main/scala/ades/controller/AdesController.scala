/*
 * Dispatches the ADES jobs that arrive on the ADES topic. execute sends the siq routing key to the
 * quality import and the sies key to the piezometry import, and logs any other key without running
 * anything. handleError writes the exception's message to the job log as an error.
 */
package ades.controller

import api.Model
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.JobLogUtil
import javax.inject.{Inject, Singleton}
import play.api.libs.json.JsValue

/** The ADES jobs: quality (siq) and piezometry (sies). */
@Singleton
class AdesController @Inject()(logUtil: LogUtil, JobLogUtil: JobLogUtil, adesQualityController: AdesQualityController,
                               adesPiezometryController: AdesPiezometryController) extends Model {

  override def getRoutingKey(): String = IntegrationEngineRouting.ADES_TOPIC

  override def handleError(e: Exception, jobExecutionId: Long): Unit = {
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
  }

  override def execute(routingKey: String, message: JsValue): Unit = {
    routingKey match {
      case IntegrationEngineRouting.INTEGRATION_ADES_SIQ => adesQualityController.execute(message)
      case IntegrationEngineRouting.INTEGRATION_ADES_SIES => adesPiezometryController.execute(message)
      // An unknown key is only logged at info level, so the job log gets no entry for it.
      case _: String => logUtil.info("Bad routing key => " + routingKey)
    }
  }
}
