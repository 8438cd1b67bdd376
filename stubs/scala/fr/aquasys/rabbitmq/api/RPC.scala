// Stand-in for the maker's RabbitMQ library: an RPC server. It binds one queue for each entry of
// initRPC and answers the request's reply_to and correlation_id with the handler's String.
package fr.aquasys.rabbitmq.api

import com.rabbitmq.client.{AMQP, CancelCallback, DeliverCallback}
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import play.api.libs.json.{JsValue, Json}

trait RPC {
  def initRPC(): (String, String, Seq[(JsValue => String, String, Option[Class[_]])])

  private val (rpcService, rpcExchange, rpcEntries) = initRPC()
  rpcEntries.foreach { case (handler, key, _) =>
    val channel = Bus.channel(rpcExchange, "direct")
    val queue = channel.queueDeclare(s"$rpcService.$key", false, false, true, null).getQueue
    channel.queueBind(queue, rpcExchange, key)
    channel.basicConsume(queue, true, new DeliverCallback {
      override def handle(tag: String, delivery: com.rabbitmq.client.Delivery): Unit = {
        val answer = try handler(Json.parse(delivery.getBody)) catch {
          case e: Throwable => new LogUtil().printError(e); ErrorUtil.jsonError(e.getMessage)
        }
        val props = delivery.getProperties
        if (props.getReplyTo != null) {
          val replyProps = new AMQP.BasicProperties.Builder().correlationId(props.getCorrelationId).build()
          channel.basicPublish("", props.getReplyTo, replyProps, answer.getBytes("UTF-8"))
        }
      }
    }, new CancelCallback { override def handle(tag: String): Unit = () })
  }
}
