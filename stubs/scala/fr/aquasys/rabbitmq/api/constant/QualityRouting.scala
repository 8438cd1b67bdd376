// Stand-in for the maker's RabbitMQ library: the quality RPC keys.
package fr.aquasys.rabbitmq.api.constant

object QualityRouting {
  val QUALITOMETER_READ = "rpc.quality.qualitometer.read"
  val QUALITOMETER_DELETE = "rpc.quality.qualitometer.delete"
  val QUALITOMETER_DATA_DELETE = "rpc.quality.qualitometer.data.delete"
}
