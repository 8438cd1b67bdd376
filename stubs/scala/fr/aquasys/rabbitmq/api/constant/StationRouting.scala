// Stand-in for the maker's RabbitMQ library: the station RPC keys.
package fr.aquasys.rabbitmq.api.constant

/**
 * Holds the station RPC routing keys as plain string constants.
 */
object StationRouting {
  val STATION_ADES_CREATED = "rpc.station.ades.created"
  val STATION_PIEZOMETER_READ = "rpc.station.piezometer.read"
  val STATION_PIEZOMETER_ALTIMETRYSYSTEM_READ = "rpc.station.piezometer.altimetrysystem.read"
  val STATION_PIEZOMETER_LANDMARK_READ = "rpc.station.piezometer.landmark.read"
  val STATION_PIEZOMETER_DELETE = "rpc.station.piezometer.delete"
  val STATION_PIEZOMETER_DATA_DELETE = "rpc.station.piezometer.data.delete"
}
