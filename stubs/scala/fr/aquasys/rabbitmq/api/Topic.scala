// Stand-in for the maker's RabbitMQ library: a topic listener. Each object binds a queue of its own
// to the pattern that initTopic gives and hands each message's routing key and JSON body to its handler.
package fr.aquasys.rabbitmq.api

import com.rabbitmq.client.{CancelCallback, DeliverCallback}
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.libs.json.Json

trait Topic {
  def initTopic(): (String, (String, play.api.libs.json.JsValue) => Unit)

  private val (topicPattern, topicHandler) = initTopic()
  private val topicChannel = Bus.channel(RoutingStore.EXCHANGE, "topic")
  private val topicQueue = topicChannel.queueDeclare().getQueue
  topicChannel.queueBind(topicQueue, RoutingStore.EXCHANGE, topicPattern)
  topicChannel.basicConsume(topicQueue, true,
    new DeliverCallback {
      override def handle(tag: String, delivery: com.rabbitmq.client.Delivery): Unit =
        try topicHandler(delivery.getEnvelope.getRoutingKey, Json.parse(delivery.getBody))
        catch { case e: Throwable => new LogUtil().printError(e) }
    },
    new CancelCallback { override def handle(tag: String): Unit = () })
}
