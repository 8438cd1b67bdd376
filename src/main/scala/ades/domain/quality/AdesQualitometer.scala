/*
 * Bundles one qualitometer, keyed by a BSS code, with its networks, city and watermasses, plus
 * optional linked records that default to empty sequences.
 */
package ades.domain.quality

import ades.domain.piezometry.AdesNetworkLink
import fr.aquasys.daeau.quality.model._
import fr.aquasys.daeau.referentials.city.model.City
import fr.aquasys.daeau.referentials.network.model.Network
import fr.aquasys.daeau.referentials.watermass.model.Watermass
import fr.aquasys.daeau.station.links.altimetrySystem.AltimetrySystem
import fr.aquasys.daeau.station.links.landmark.Landmark
import fr.aquasys.daeau.station.links.usages.Usage
import fr.aquasys.daeau.station.links.watermass.StationWatermass

/**
 * The first six fields must always be given; the seven trailing collections default to empty, so a
 * caller can build the value with only the links it has and add others later through the case
 * class copy method.
 */
case class AdesQualitometer(
    bssCode                     : String,
    isPointEauMode              : Boolean,
    qualitometer                : Qualitometer,
    networks                   : Seq[Network],
    city                       : City,
    watermasses                : Seq[Watermass],
    qualitometerPoints          : Seq[QualitometerPoint] = Seq(),
    events                      : Seq[QualitometerEvent] = Seq(),
    networkLinks                  : Seq[AdesNetworkLink] = Seq(),
    landmarks                   : Seq[Landmark] = Seq(),
    altimetrySystems            : Seq[AltimetrySystem] = Seq(),
    watermassLinks                : Seq[StationWatermass] = Seq(),
    waterUsageLinks            : Seq[Usage] = Seq()
)
