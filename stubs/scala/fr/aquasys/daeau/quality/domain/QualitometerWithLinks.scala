// Stand-in for the maker's quality library: a qualitometer with its links, as the quality DAO writes it.
package fr.aquasys.daeau.quality.domain

import fr.aquasys.daeau.quality.model.Qualitometer
import fr.aquasys.daeau.station.links.watermass.StationWatermass
import org.joda.time.DateTime

/** 21 fields; only the water-mass links (8th) are used. */
case class QualitometerLinks(id: Double,
                             link2: Option[Seq[String]], link3: Option[Seq[String]], link4: Option[Seq[String]],
                             link5: Option[Seq[String]], link6: Option[Seq[String]], link7: Option[Seq[String]],
                             watermasses: Option[Seq[StationWatermass]],
                             link9: Option[Seq[String]], link10: Option[Seq[String]], link11: Option[Seq[String]],
                             link12: Option[Seq[String]], link13: Option[Seq[String]], link14: Option[Seq[String]],
                             link15: Option[Seq[String]], link16: Option[Seq[String]], link17: Option[Seq[String]],
                             link18: Option[Seq[String]], link19: Option[Seq[String]], link20: Option[Seq[String]],
                             link21: Option[Seq[String]])

/** 73 fields: the qualitometer's 53 (under the names its callers use here) then 20 links. */
case class QualitometerWithLinks(id: Option[Double] = None,
                                 code: Option[String] = None,
                                 name: Option[String] = None,
                                 nature: Option[Double] = None,
                                 dateOperation: Option[DateTime] = None,
                                 closeDate: Option[DateTime] = None,
                                 coordX: Option[Double] = None,
                                 coordY: Option[Double] = None,
                                 projection: Option[Double] = None,
                                 altitude: Option[Double] = None,
                                 comment: Option[String] = None,
                                 inseeCommune: Option[String] = None,
                                 codeBss: Option[String] = None,
                                 startDepth: Option[Double] = None,
                                 endDepth: Option[Double] = None,
                                 recommendDepth: Option[Double] = None,
                                 finality: Option[String] = None,
                                 waterBodyNature: Option[Double] = None,
                                 waterSourceType: Option[String] = None,
                                 locationPrecision: Option[String] = None,
                                 fieldMode: Option[Double] = None,
                                 stateCode: Option[Double] = None,
                                 location: Option[String] = None,
                                 watershed: Option[String] = None,
                                 activity: Option[String] = None,
                                 bassinId: Option[Double] = None,
                                 statusId: Option[String] = None,
                                 dateMaj: Option[DateTime] = None,
                                 importVersionId: Option[Int] = None,
                                 codeSystemeRef: Option[String] = None,
                                 stationType: Option[String] = None,
                                 label: Option[String] = None,
                                 labelSiteHydro: Option[String] = None,
                                 field34: Option[String] = None, field35: Option[String] = None, field36: Option[String] = None,
                                 field37: Option[String] = None, field38: Option[String] = None, field39: Option[String] = None,
                                 field40: Option[String] = None, field41: Option[String] = None, field42: Option[String] = None,
                                 field43: Option[String] = None, field44: Option[String] = None, field45: Option[String] = None,
                                 field46: Option[String] = None,
                                 user: Option[String] = None,
                                 lastUpdate: Option[DateTime] = None,
                                 field49: Option[String] = None, field50: Option[String] = None,
                                 networkId: Option[Int] = None,
                                 field52: Option[String] = None,
                                 cityCode: Option[String] = None,
                                 link2: Option[Seq[String]] = None, link3: Option[Seq[String]] = None,
                                 link4: Option[Seq[String]] = None, link5: Option[Seq[String]] = None,
                                 link6: Option[Seq[String]] = None, link7: Option[Seq[String]] = None,
                                 watermasses: Option[Seq[StationWatermass]] = None,
                                 link9: Option[Seq[String]] = None, link10: Option[Seq[String]] = None,
                                 link11: Option[Seq[String]] = None, link12: Option[Seq[String]] = None,
                                 link13: Option[Seq[String]] = None, link14: Option[Seq[String]] = None,
                                 link15: Option[Seq[String]] = None, link16: Option[Seq[String]] = None,
                                 link17: Option[Seq[String]] = None, link18: Option[Seq[String]] = None,
                                 link19: Option[Seq[String]] = None, link20: Option[Seq[String]] = None,
                                 link21: Option[Seq[String]] = None)

object QualitometerWithLinks {
  def apply(q: Qualitometer): QualitometerWithLinks = apply(q, None)

  def apply(q: Qualitometer, links: QualitometerLinks): QualitometerWithLinks = apply(q, links.watermasses)

  private def apply(q: Qualitometer, watermasses: Option[Seq[StationWatermass]]): QualitometerWithLinks =
    QualitometerWithLinks(id = Some(q.id), code = Some(q.code), name = q.name, nature = q.nature,
      dateOperation = q.creation, closeDate = q.close, coordX = q.x, coordY = q.y, projection = q.proj,
      altitude = q.altitude, comment = q.comment, inseeCommune = q.towns, codeBss = q.codeBss,
      startDepth = q.startDepth, endDepth = q.endDepth, recommendDepth = q.recommendDepth, finality = q.finality,
      waterBodyNature = q.waterBodyNature, waterSourceType = q.waterSourceType, locationPrecision = q.address,
      fieldMode = q.fieldMode, stateCode = q.stateCode, location = q.location, watershed = q.watershed,
      activity = q.typ, bassinId = q.bassinId, statusId = q.despoCode, dateMaj = q.dateMaj,
      importVersionId = q.jobExecutionId.orElse(q.jobExecution), codeSystemeRef = q.codeSystemeRef,
      stationType = q.stationType, user = q.user, lastUpdate = q.lastUpdate, cityCode = q.cityCode,
      watermasses = watermasses)
}
