package ades.domain.piezometry

import fr.aquasys.daeau.station.links.network.StationNetwork
import org.joda.time.DateTime

/**
 * A station's membership of a network, as read from ADES: the network is known by its id, or by its
 * Norsavo code until the network is created.
 */
case class AdesNetworkLink(id: Int, idNetwork: Option[Int], norsavoCode: String, startDate: Option[DateTime],
                           endDate: Option[DateTime]) {
  def toNetworkLink: StationNetwork = StationNetwork(id, idNetwork.get)
}
