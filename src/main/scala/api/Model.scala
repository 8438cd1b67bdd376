/*
 * Turns a queue message into a job run: initTopic subscribes executeWrapper under the
 * implementer's routing key. executeWrapper reads the job execution id, calls execute and passes
 * any exception to handleError.
 */
package api

import domain.ModelInput
import fr.aquasys.rabbitmq.api.constant.JobRouting._
import fr.aquasys.rabbitmq.api.{Producer, Topic}
import play.api.libs.json._

trait Model extends Producer with Topic {
  override def initTopic(): (String, (String, JsValue) => Unit) = {
    (getRoutingKey(), (routingKey: String, message: JsValue) => {
      executeWrapper(routingKey, message)
    })
  }

  def getRoutingKey(): String

  def handleError(e: Exception, jobExecutionId: Long): Unit

  /**
   * If the id cannot be read, only the JSON errors are logged. In that case execute is skipped and
   * no completion message is sent.
   */
  def executeWrapper(routingKey: String, message: JsValue): Unit = {
    message.validate[Long](ModelInput.defaultRead) match {
      case success: JsSuccess[Long] =>
        try {
          execute(routingKey, message)
        }
        catch {
          case e: Exception =>
            logUtil.error(s"Execution n°${success.get} threw an exception")
            logUtil.printError(e)
            this.handleError(e, success.get)
        }
        finally {
          // Runs whether execute returned or threw, so each run with a valid id ends with a
          // completion message.
          sendTopic(JOB_EXECUTION_COMPLETE, Json.obj("jobExecutionId" -> success.get).toString())
        }
      case e: JsError => logUtil.error("Error validate Json to get jobExecutionId :\n" + JsError.toJson(e).toString())
    }
  }

  def execute(routingKey: String, message: JsValue): Unit
}
