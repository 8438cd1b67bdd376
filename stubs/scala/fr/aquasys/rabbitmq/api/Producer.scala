// Stand-in for the maker's RabbitMQ library: publishes topic messages and makes RPC calls.
package fr.aquasys.rabbitmq.api

import java.util.UUID

import com.rabbitmq.client.{AMQP, CancelCallback, DeliverCallback}
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.libs.json.{Json, Reads}

import scala.concurrent.{Future, Promise}

trait Producer {
  def logUtil: LogUtil = Producer.log

  def sendTopic(key: String, message: String): Unit = Producer.synchronized {
    Producer.topicChannel.basicPublish(RoutingStore.EXCHANGE, key, null, message.getBytes("UTF-8"))
  }

  def sendRPC[T](key: String, message: String, reads: Reads[T]): Future[T] = {
    val promise = Promise[T]()
    val channel = Bus.channel(RoutingStore.RPC_EXCHANGE, "direct")
    val replyQueue = channel.queueDeclare().getQueue
    val correlationId = UUID.randomUUID().toString
    channel.basicConsume(replyQueue, true, new DeliverCallback {
      override def handle(tag: String, delivery: com.rabbitmq.client.Delivery): Unit =
        if (delivery.getProperties.getCorrelationId == correlationId) {
          promise.complete(scala.util.Try(Json.parse(delivery.getBody).as[T](reads)))
          channel.close()
        }
    }, new CancelCallback { override def handle(tag: String): Unit = () })
    val props = new AMQP.BasicProperties.Builder().correlationId(correlationId).replyTo(replyQueue).build()
    channel.basicPublish(RoutingStore.RPC_EXCHANGE, key, props, message.getBytes("UTF-8"))
    promise.future
  }
}

object Producer {
  private val log = new LogUtil()
  private lazy val topicChannel = Bus.channel(RoutingStore.EXCHANGE, "topic")
}
