/*
 * Imports one ADES qualitometer and its linked data in a single database transaction and returns
 * the station id. A known BSS id updates the existing station; otherwise a new one is inserted.
 * Points, a contributor reference for the other BSS code, city, watermass and projection
 * referentials, events and link tables are then written through the injected DAOs. Filters can
 * skip events or networks, and point-eau mode writes only network links among the link tables.
 */
package ades.dao.quality

import javax.inject.Inject

import ades.controller.AdesFilter
import ades.domain.quality.AdesQualitometer
import ades.model.Bss
import fr.aquasys.daeau.quality.domain.QualitometerWithLinks
import fr.aquasys.daeau.quality.itf.{QualitometerDao, QualitometerEventDao, QualitometerPointDao}
import fr.aquasys.daeau.referentials.city.itf.CityDao
import fr.aquasys.daeau.referentials.network.dao.NetworkDao
import fr.aquasys.daeau.referentials.norsavoCode.constants.NorsavoConstants
import fr.aquasys.daeau.referentials.norsavoCode.dao.NorsavoCodeDao
import fr.aquasys.daeau.referentials.norsavoCode.model.NorsavoCode
import fr.aquasys.daeau.referentials.watermass.itf.WatermassDao
import fr.aquasys.daeau.station.links.altimetrySystem.StationAltimetrySystemDao
import fr.aquasys.daeau.station.links.contributor.{StationContributorDao, StationContributorLink}
import fr.aquasys.daeau.station.links.landmark.StationLandmarkDao
import fr.aquasys.daeau.station.links.network.StationNetworkDao
import fr.aquasys.daeau.station.links.usages.StationUsageDao
import fr.aquasys.daeau.station.links.watermass.StationWatermassDao
import fr.aquasys.utils.{AlgoUtil, StationTypeUtil}
import play.api.db.Database

/**
 * Every collaborator is an injected implicit, and the Database supplies the transaction that each
 * import runs in.
 */
class AnormADESQualitometerDao @Inject() (implicit database: Database,
                                          qualitometerDao: QualitometerDao,
                                          qualitometerEventDao: QualitometerEventDao,
                                          networkDao: NetworkDao,
                                          cityDao: CityDao,
                                          watermassDao: WatermassDao,
                                          norsavoCodeDao: NorsavoCodeDao,
                                          stationNetworkDao: StationNetworkDao,
                                          StationLandmarkDao: StationLandmarkDao,
                                          stationContributorDao: StationContributorDao,
                                          StationAltimetrySystemDao: StationAltimetrySystemDao,
                                          StationWatermassDao: StationWatermassDao,
                                          stationUsageDao: StationUsageDao,
                                          qualitometerPointDao: QualitometerPointDao) extends ADESQualitometerDao {

  /**
   * If any step throws, withTransaction rolls back every write of this import, so a station is
   * never left half imported.
   */
  override def importAdesQualitometer(qualito: AdesQualitometer, bss: Bss, user: String, filters: AdesFilter): Double = database.withTransaction { implicit c =>
    val qualitoInput = QualitometerWithLinks(qualito.qualitometer)
    val qualitoId = bss.id match {
      case Some(foundQualitoId) =>
        qualitometerDao.updateWC(qualitoInput)
        // Points are written only when the station has none yet, so a re-import neither duplicates
        // nor replaces existing points.
        if (qualitometerPointDao.getCountWC(foundQualitoId) == 0) {
          qualitometerPointDao.insertAllWC(qualito.qualitometerPoints, foundQualitoId)
        }
        foundQualitoId
      case None =>
        // insertWC gives an optional pair whose second element is the new id; a None makes get
        // throw and so rolls back the transaction.
        val id = qualitometerDao.insertWC(qualitoInput).get._2
        qualitometerPointDao.insertAllWC(qualito.qualitometerPoints, id)
        id
    }

    // the other BSS code is kept as a contributor internal reference
    (if (bss.wantedCode.startsWith("BSS")) bss.oldCode else bss.newCode).foreach { other =>
      // As an example, a wanted code starting with "BSS" stores the old code here, while any other
      // wanted code stores the new code; nothing happens when that code is absent.
      val contribs = stationContributorDao.getContributorLinksWC(StationTypeUtil.QUALITY, qualitoId)
      // A link already holding the code leaves the list untouched, so repeated imports add the
      // reference only once.
      if (contribs.exists(_.internalReference.contains(other))) {
        ()
      }
      else {
        // The new link is prepended and the whole list, existing links included, is written back.
        val newContribs = StationContributorLink(qualitoId.toLong, None, None, None, Some(other), None, None) +: contribs
        stationContributorDao.setContributorLinksWC(StationTypeUtil.QUALITY, qualitoId.toInt, newContribs)
      }
    }

    // The city and watermasses go into the referentials before the station's links point at them.
    cityDao.createCitiesWC(Seq(qualito.city))
    watermassDao.createWatermassesWC(qualito.watermasses)
    // No code is created when the qualitometer has no projection. The label wraps the code, e.g.
    // projection 5 gives "<5>".
    qualito.qualitometer.projection.foreach(projection => norsavoCodeDao.createNorsavoCodeWC(NorsavoCode(NorsavoConstants.PROJECTION, projection.toInt,
      s"<${projection.toInt}>")))

    // An absent syncEvents counts as true, so only an explicit false skips replacing the station's
    // events.
    if (filters.syncEvents.getOrElse(true)) {
      qualitometerEventDao.setQualitometerEventsWC(qualitoId, qualito.events)
    }

    if (!qualito.isPointEauMode) {
      // Networks are created only when there are links to attach. Links with a Norsavo code take
      // the id of the created network, and uniqBy keeps one link per idNetwork.
      if (qualito.networkLinks.nonEmpty && filters.syncNetworks.getOrElse(true)) {
        // Networks are created with the importing user, and the returned ids are looked up by each
        // link's Norsavo code.
        val networkIds = networkDao.createNetworksWC(qualito.networks, Some(user))
        val networkLinks = qualito.networkLinks.map { l =>
          (if (l.norsavoCode.nonEmpty) l.copy(idNetwork = Some(networkIds(l.norsavoCode))) else l).toNetworkLink
        }
        stationNetworkDao.setNetworksWC(StationTypeUtil.QUALITY, qualitoId.toInt,
          AlgoUtil.uniqBy(networkLinks)(_.idNetwork))
      }
      // These link tables are written in full for every import, without a filter flag.
      StationLandmarkDao.setLandmarksWC(StationTypeUtil.QUALITY, qualitoId.toInt, qualito.landmarks)
      StationAltimetrySystemDao.setAltimetrySystemsWC(StationTypeUtil.QUALITY, qualitoId.toInt,
        qualito.altimetrySystems)
      StationWatermassDao.setWatermassesWC(StationTypeUtil.QUALITY, qualitoId.toInt, qualito.watermassLinks)
      stationUsageDao.setUsagesWC(StationTypeUtil.QUALITY, qualitoId.toInt, qualito.waterUsageLinks)
    }
    else {
      // In point-eau mode only network links are written, under the same conditions as above;
      // landmarks, altimetry, watermass and usage links are left as they are.
      if (qualito.networkLinks.nonEmpty && filters.syncNetworks.getOrElse(true)) {
        val networkIds = networkDao.createNetworksWC(qualito.networks, Some(user))
        val networkLinks = qualito.networkLinks.map { l =>
          (if (l.norsavoCode.nonEmpty) l.copy(idNetwork = Some(networkIds(l.norsavoCode))) else l).toNetworkLink
        }
        stationNetworkDao.setNetworksWC(StationTypeUtil.QUALITY, qualitoId.toInt,
          AlgoUtil.uniqBy(networkLinks)(_.idNetwork))
      }
    }

    // Returns the same id for an update or an insert, so callers can't tell the two apart from the
    // result.
    qualitoId
  }
}
