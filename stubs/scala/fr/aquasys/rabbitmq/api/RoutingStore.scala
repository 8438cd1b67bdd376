// Stand-in for the maker's RabbitMQ library: the exchange names.
package fr.aquasys.rabbitmq.api

object RoutingStore {
  val EXCHANGE = "backend.topic"
  val RPC_EXCHANGE = "backend.rpc"
}
