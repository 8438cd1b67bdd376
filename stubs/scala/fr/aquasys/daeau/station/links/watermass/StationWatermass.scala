// Stand-in for the maker's station library: the link between a station and a water mass.
package fr.aquasys.daeau.station.links.watermass

import org.joda.time.DateTime

case class StationWatermass(stationId: Double, watermassCode: String, field3: Option[String],
                            startDate: Option[DateTime], endDate: Option[DateTime])
