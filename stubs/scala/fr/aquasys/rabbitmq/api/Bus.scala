// Stand-in for the maker's RabbitMQ library (fr.aquasys.rabbitmq): the shared connection, handing on to amqp-client.
package fr.aquasys.rabbitmq.api

import com.rabbitmq.client.{Channel, Connection, ConnectionFactory}
import com.typesafe.config.ConfigFactory

object Bus {
  private val config = ConfigFactory.load()

  lazy val connection: Connection = {
    val factory = new ConnectionFactory()
    factory.setHost(config.getString("rabbitmq.host"))
    factory.setPort(config.getInt("rabbitmq.port"))
    factory.setUsername(config.getString("rabbitmq.user"))
    factory.setPassword(config.getString("rabbitmq.password"))
    factory.newConnection()
  }

  def channel(exchange: String, kind: String): Channel = {
    val channel = connection.createChannel()
    channel.exchangeDeclare(exchange, kind, true)
    channel
  }
}
