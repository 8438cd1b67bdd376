/*
 * Imports water-quality station descriptions from the ADES web service. The BSS codes that need
 * fetching are sent in one request, and each returned PointEau element is matched back to its
 * requested code. Each element is parsed into an AdesQualitometer and written through the DAO, and
 * the result is the list of BSS entries with their database ids. Parsing takes one of two shapes:
 * a full qualitometer description with its linked records, or a reduced PointEau description. A
 * failure while parsing or saving one station is logged against the job and drops only that
 * station from the result.
 */
package ades.controller.quality

import javax.inject.{Inject, Singleton}

import ades.AdesWSUtil
import ades.controller.AdesFilter
import ades.dao.quality.ADESQualitometerDao
import ades.domain.piezometry.AdesNetworkLink
import ades.domain.quality.AdesQualitometer
import ades.model.Bss
import constant.{IntegrationType, JobState}
import fr.aquasys.daeau.quality.model.{Qualitometer, QualitometerEvent, QualitometerPoint}
import fr.aquasys.daeau.referentials.city.model.City
import fr.aquasys.daeau.referentials.network.model.Network
import fr.aquasys.daeau.referentials.norsavoCode.constants.NorsavoConstants
import fr.aquasys.daeau.referentials.norsavoCode.dao.NorsavoCodeDao
import fr.aquasys.daeau.referentials.norsavoCode.model.NorsavoCode
import fr.aquasys.daeau.referentials.watermass.model.Watermass
import fr.aquasys.daeau.station.links.altimetrySystem.AltimetrySystem
import fr.aquasys.daeau.station.links.landmark.Landmark
import fr.aquasys.daeau.station.links.usages.Usage
import fr.aquasys.daeau.station.links.watermass.StationWatermass
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{DateUtil, JobLogUtil, ReferentialUtil}
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

import scala.util.{Failure, Success, Try}
import scala.xml.Node
import fr.aquasys.utils.StringUtil._

/**
 * Holds no mutable state; its only field is the immutable yyyy-MM-dd formatter.
 */
@Singleton
class AdesQualityStationImport @Inject() (implicit logUtil: LogUtil, adesWSUtil: AdesWSUtil, norsavoCodeDao: NorsavoCodeDao,
                                          ADESQualitometerDao: ADESQualitometerDao, JobLogUtil: JobLogUtil) extends Producer {

  /**
   * Returns the entries kept as they were, followed by those newly imported, each carrying the id
   * returned by the DAO. Requested codes that get no matching PointEau, or whose import fails, are
   * absent from the result.
   */
  def manageQualitometerStations(bssCodes : Seq[Bss], jobExecutionId : Long, stationIntegration : Option[String], user : String,
                                 norsavoCodes : Seq[NorsavoCode], filters: AdesFilter) : Seq[Bss] = {
    // Outside station-integration mode, entries that already carry an id are kept untouched and
    // only id-less ones are fetched. In integration mode every code is fetched again, even those
    // with an id.
    val (qualitosFound, qualitosToFetch) = if (!stationIntegration.contains(IntegrationType.STATION_INTEGRATION))
      bssCodes.partition(_.id.isDefined)
    else
      (Seq(), bssCodes)

    val qualitosCreated = if (qualitosToFetch.nonEmpty ) {
      // One web-service call covers every code to fetch; all PointEau elements are then searched
      // anywhere in the response.
      val stationsXML = adesWSUtil.getAdesStationsXML(qualitosToFetch, jobExecutionId)
      val results = (stationsXML \\ "PointEau").map(xml => {
        val codePointEau = (xml \\ "CdNationalPointEau").text.toUpperCase
        // Matching compares only the part before the first "/", upper-cased on both sides, and
        // uses oldCode when present, else wantedCode. For example, a requested "abc/1" matches a
        // returned "ABC/2".
        val adesBss = qualitosToFetch.find(bss => bss.oldCode.getOrElse(bss.wantedCode).split("/")(0).toUpperCase == codePointEau.split("/")(0)) match {
          case None =>
            JobLogUtil.log(jobExecutionId, JobState.ERROR, "Can't find used adesBss object for code " + codePointEau, codePointEau)
            // This throw is outside the per-station Try, so one unmatched response element aborts
            // the whole call rather than skipping that station.
            throw new Exception("Can't find used adesBss object for code " + codePointEau)
          case Some(bss) => bss
        }
        (adesBss, xml)
      })
      // A requested code counts as found when some matched result has the same wantedCode; the
      // others only get a warning.
      qualitosToFetch.filter(a => !results.exists(r => r._1.wantedCode == a.wantedCode)).foreach(notFoundBss => {
        JobLogUtil.log(jobExecutionId, JobState.WARNING, "No station found for bss " + notFoundBss.wantedCode, notFoundBss.wantedCode)
      })
      // Parse XML responses
      results.flatMap({case (adesBss, xml) =>
        // Called before each station and outside the Try, so whatever it throws is not turned into
        // a per-station failure.
        JobLogUtil.checkExecutionAbort(jobExecutionId)
        Try {
          JobLogUtil.log(jobExecutionId, JobState.INFO, "Parsing XML...", adesBss.wantedCode)
          // A station with no id yet is parsed with id 0; the DAO call returns the id actually
          // used.
          val adesQualito = getAdesQualitometer(xml, adesBss.id.map(_.toInt).getOrElse(0), adesBss.wantedCode, jobExecutionId, user, norsavoCodes, filters)
          JobLogUtil.log(jobExecutionId, JobState.INFO, "Integration to database...", adesBss.wantedCode)
          val newId = ADESQualitometerDao.importAdesQualitometer(adesQualito, adesBss, user, filters)
          JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "Station description integrated with success", adesBss.wantedCode)

          // The new id replaces any previous one, so callers can use it for later steps.
          adesBss.copy(id =  Some(newId))
        } match {
          case Success(result) => Some(result)
          // Any exception from parsing or the DAO ends here: two error lines go to the job log,
          // the stack trace is printed, and the station is dropped.
          case Failure(error) =>
            JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error while parsing <PointEau> for " + adesBss.wantedCode, adesBss.wantedCode)
            JobLogUtil.log(jobExecutionId, JobState.ERROR, error.getMessage, adesBss.wantedCode)
            logUtil.printError(error)
            None
        }
      })
    } else Seq()
    // Stations kept from the input come first, in input order, then imported ones in response
    // order.
    qualitosFound ++ qualitosCreated
  }

  /**
   * Builds the whole import record for one PointEau element. The mode chosen by parseQualitometer
   * decides which linked collections are filled.
   */
  def getAdesQualitometer (xml : Node, id : Int, bssCode : String, jobExecutionId : Long, user : String,
                           norsavoCodes : Seq[NorsavoCode], filters: AdesFilter) : AdesQualitometer = {
    // The selected network gets a link starting now with no end and an empty code string. This
    // happens only when a network is selected and addCodesToADESNetwork is unset or true.
    val adesNetworkLink = if(filters.addCodesToADESNetwork.getOrElse(true) && filters.selectedNetwork.isDefined) {
      Seq(AdesNetworkLink(
        id, Some(filters.selectedNetwork.get), "", Some(new DateTime()), None
      ))
    }
    else
      Seq()

    val (qualitometer, isPointEauMode) = parseQualitometer(xml, bssCode, id, user, jobExecutionId, filters)

    // In PointEau mode, networks, watermasses, measure points, landmarks, altimetry systems and
    // usages stay empty; only the city, events and the optional selected-network link are filled.
    if (isPointEauMode) {
      AdesQualitometer(bssCode, isPointEauMode, qualitometer, Seq(), parseCity(xml), Seq(),
        events = parseEvents(xml, id), networkLinks = adesNetworkLink)
    } else {
      val waterMasses = parseWatermasses(xml)

      // Network links read from the XML come first, with the selected-network link appended after
      // them.
      AdesQualitometer(bssCode, isPointEauMode, qualitometer, parseNetworks(xml), parseCity(xml), waterMasses, parseQualitometerPoints(xml, id), parseEvents(xml, id), parseNetworkLinks(xml, id, jobExecutionId, bssCode) ++ adesNetworkLink,
        parseLandmarks(xml, id), parseAltimetrySystems(xml, id), parseWatermassLinks(xml, id), parseWaterUsageLinks(xml, id, norsavoCodes))
    }

  }

  /**
   * Dates must be day-precision yyyy-MM-dd. Anything else fails to parse and becomes either None
   * or a thrown error, depending on the parser below.
   */
  private val dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd")

  /**
   * The mode is PointEau when the filter forces it. Otherwise it is qualitometer when at least one
   * Qualitometre element exists, and PointEau when none does. The boolean returned is true for
   * PointEau mode.
   */
  def parseQualitometer(xml : Node, bssCode : String, id : Int, user : String, jobExecutionId : Double, filters: AdesFilter) : (Qualitometer, Boolean) = {
    if(filters.descriptionImportMode.contains("PointEau")){
      (parsePointEau(xml, bssCode, id, user, jobExecutionId), true)
    } else if((xml \\ "Qualitometre").length > 0) {
      // If a qualitometre child is defined, go through min/max's to get data
      val designation = (xml \\ "CdNationalPointEau").text.split("/")(1)
      // The closing date is the latest DateFinAppartenance, but only when every network link has a
      // parseable one. With two ended links the later end wins; one open-ended link gives None.
      val closeDate = Try {
        val networkLinks = (xml \\ "AppQualitometreReseauMesure")
        // With no network links, forall is true and max on the empty sequence throws, which the
        // surrounding Try turns into None.
        if(networkLinks.forall(n => Try(dateFormat.parseDateTime((n \\ "DateFinAppartenance").text)).toOption.isDefined)) {
          Some(networkLinks
            .map(n => dateFormat.parseDateTime((n \\ "DateFinAppartenance").text))
            .max(DateUtil.ordering))
        }
        else
          None
      }.toOption.flatten
      // The designation is the text after the first "/" of the national code, so a code without
      // "/" throws. CdNaturePointEau, both coordinates and the altitude must be numeric or the
      // station fails. The opening date is the earliest DateDebAppartenance and becomes None if
      // any is unparseable or none exist. The depths are the minimum start and maximum end over
      // all measure sites. The projection is parsed as an integer before widening.
      val qualitometer = Qualitometer(
        id,
        bssCode,
        toStringOpt((xml \\ "LbPointEau").text),
        Some((xml \\ "CdNaturePointEau").text.toDouble),
        Try((xml \\ "AppQualitometreReseauMesure" \\ "DateDebAppartenance")
          .map(d => dateFormat.parseDateTime(d.text))
          .min(DateUtil.ordering)
        ).toOption,
        closeDate,
        Some((xml \\ "CoordXPointEau").text.toDouble),
        Some((xml \\ "CoordYPointEau").text.toDouble),
        toStringOpt((xml \\ "ProjCoordPointEau").text).map(_.toInt.toDouble),
        Some((xml \\ "AltitudePointEau").text.toDouble),
        toStringOpt((xml \\ "ComQualitometre").text),
        Some((xml \\ "CdCommune").text),
        Some(designation),
        Try((xml \\ "DebProfSiteMesureQualitometre").map(_.text.toDouble).min).toOption,
        Try((xml \\ "FinProfSiteMesureQualitometre").map(_.text.toDouble).max).toOption,
        None,
        toStringOpt((xml \\ "FinaliteQualitometre").text),
        Some(1),
        toStringOpt((xml \\ "TypDePointEau").headOption.map(_.text).getOrElse("")),
        Some((xml \\ "AdPointEau").text),
        Try((xml \\ "ModeGisement").text.toDouble).toOption,
        Try((xml \\ "CdEtatPointEau").text.toDouble).toOption,
        None, None,
        Some("0"), None, None, None, None,
        None, None, None, None, None,
        None, None, None, None, None,
        None, None, None, None, None,
        None, None,
        Some(user),
        Some(new DateTime),
        None, None,
        Some(jobExecutionId.toInt),
        None, None
      )
      (qualitometer, false)
    } else {
      (parsePointEau(xml, bssCode, id, user, jobExecutionId), true)
    }
  }

  /**
   * This reduced variant leaves the dates and depths empty. It requires an integer
   * CdNaturePointEau, and ModeGisement, when non-empty, must be an integer or the station fails.
   * CdCommune is stored twice, once near the top and once as the last field. As above, the
   * national code must contain "/".
   */
  def parsePointEau(xml : Node, bssCode : String, id : Int, user : String, jobExecutionId : Double) : Qualitometer = {
    val designation = (xml \\ "CdNationalPointEau").text.split("/")(1)
    Qualitometer(
      id, bssCode,
      toStringOpt((xml \\ "LbPointEau").text),
      Some((xml \\ "CdNaturePointEau").text.toInt.toDouble),
      None, None,
      Some((xml \\ "CoordXPointEau").text.toDouble),
      Some((xml \\ "CoordYPointEau").text.toDouble),
      toStringOpt((xml \\ "ProjCoordPointEau").text).map(_.toInt.toDouble),
      Some((xml \\ "AltitudePointEau").text.toDouble),
      toStringOpt((xml \\ "ComPointEau").text),
      Some((xml \\ "CdCommune").text),
      Some(designation), None, None, None, None,
      Some(1),
      Some((xml \\ "TypDePointEau").text),
      Some((xml \\ "AdPointEau").text),
      toStringOpt((xml \\ "ModeGisement").text).map(_.toInt.toDouble),
      Try((xml \\ "CdEtatPointEau").text.toDouble).toOption,
      None, None,
      Some("0"), None, None, None, None,
      None, None, None, None, None,
      None, None, None, None, None,
      None, None, None, None, None,
      None, None,
      Some(user),
      Some(new DateTime),
      None, None,
      Some(jobExecutionId.toInt),
      None,
      Some((xml \\ "CdCommune").text)
    )
  }

  /**
   * The second field is the watermass code prefixed with "FR", and the name fills two fields.
   */
  def parseWatermasses(xml : Node): Seq[Watermass] = {
    (xml \\ "MasseDEau").map(wtm => {
      val code = (wtm \\ "CdMasseDEau").text
      val name = (wtm \\ "NomMasseDEau").text
      Watermass(code,
        Some("FR" + code),
        Some(name), None, None, None, None, None,
        None, None, None, None, None, None, None, None,
        None, None, None, None,
        Some(name),
        Some(0)
      )
    })
  }

  /**
   * Each period needs a parseable start date. Otherwise it throws and the whole station fails,
   * while a missing or bad end date just gives None. The watermass code is read from a direct
   * MasseDEau child.
   */
  def parseWatermassLinks(xml : Node, piezoId : Int) : Seq[StationWatermass] = {
    (xml \\ "PeriodeAppPteMdo").map(wtm => {
      Try(dateFormat.parseDateTime((wtm \\ "DateDebAttriPteMdo").text)) match {
        case Success(dateDebut) =>
          StationWatermass(piezoId,
            (wtm \ "MasseDEau" \\ "CdMasseDEau").text,
            None,
            Some(dateDebut),
            Try(dateFormat.parseDateTime((wtm \\ "DtFinAttrPteMdo").text)).toOption
          )
        case Failure(e) => throw new Exception("Watermass found without proper start date : " + e.getMessage, e)
      }
    })
  }

  /**
   * Each network is built with id 0, its NomRdd as name, and the CodeNorsavoRdd in two fields.
   */
  def parseNetworks(xml : Node) : Seq[Network]  = {
    (xml \\ "AppQualitometreReseauMesure").map(network => {
      val norsavo = (network \\ "DispositifCollecte" \\ "CodeNorsavoRdd").text
      Network(0,
        Some((network \\ "DispositifCollecte" \\ "NomRdd").text),
        Some(norsavo), None, None, None,
        Some(norsavo), None, None
      )
    })
  }

  /**
   * Builds exactly the same Network values as parseNetworks, from the same elements.
   */
  def parseNetworkLinks(xml : Node) : Seq[Network]  = {
    (xml \\ "AppQualitometreReseauMesure").map(network => {
      val norsavo = (network \\ "DispositifCollecte" \\ "CodeNorsavoRdd").text
      Network(0,
        Some((network \\ "DispositifCollecte" \\ "NomRdd").text),
        Some(norsavo), None, None, None,
        Some(norsavo), None, None
      )
    })
  }

  /**
   * An absent LbCommune yields Some of an empty string, not None.
   */
  def parseCity(xml: Node): City = City((xml \\ "CdCommune").text, Some((xml \\ "LbCommune").text))

  /**
   * Every site field is optional: unparseable depths or dates give None. The comment is always
   * Some, possibly of an empty string, since reading text does not fail.
   */
  def parseQualitometerPoints(xml : Node, id : Double) : Seq[QualitometerPoint] = {
    (xml \\ "SiteMesureQualitometre").map(measureSite => {
      QualitometerPoint(id,Option(0),
        Try((measureSite \\ "DebProfSiteMesureQualitometre").text.toDouble).toOption,
        Try((measureSite \\ "FinProfSiteMesureQualitometre").text.toDouble).toOption,
        Try(dateFormat.parseDateTime((measureSite \\ "DateCreaSiteMesureQualitometre").text)).toOption,
        Try(dateFormat.parseDateTime((measureSite \\ "DateSupprSiteMesureQualitometre").text)).toOption,
        Try((measureSite \\ "ComSiteMesureQualitometre").text).toOption)
    })
  }

  /**
   * The event date is required and not wrapped in Try, so one unparseable date fails the whole
   * station. The remaining fields are fixed constants.
   */
  def parseEvents(xml : Node, idQualito : Int) : Seq[QualitometerEvent] = {
    (xml \\ "EvenementPointEau").map(event =>
      QualitometerEvent(idQualito.toDouble, 0,
        Some(dateFormat.parseDateTime((event \\ "DateEvenementPointEau").text)),
        None,
        Some((event \\ "DsEvenementPointEau").text),
        None,
        Some("1"),
        Some("1"),
        Some("C"))
    )
  }

  /**
   * Unlike the other date-bearing parsers, a missing or bad start date only logs a warning. The
   * link is then kept with no start. The CodeNorsavoRdd is stored as the link's code.
   */
  def parseNetworkLinks(xml: Node, qualitoId : Int, jobExecutionId : Long, codeBss : String): Seq[AdesNetworkLink] = {
    (xml \\ "AppQualitometreReseauMesure").map(network => {
      val dateDebut = Try(dateFormat.parseDateTime((network \\ "DateDebAppartenance").text)).toOption
      if (dateDebut.isEmpty) {
        JobLogUtil.log(jobExecutionId, JobState.WARNING,
          "Network found without proper start date, norsavo code : " + (network \\ "DispositifCollecte" \\ "CodeNorsavoRdd").text, codeBss)
      }
      AdesNetworkLink(qualitoId, None, (network \\ "DispositifCollecte" \\ "CodeNorsavoRdd").text,
        dateDebut,
        Try(dateFormat.parseDateTime((network \\ "DateFinAppartenance").text)).toOption
      )
    })
  }

  /**
   * Both the landmark start date and its altimetric reference start date are required, each with
   * its own error message. The height and nature code must parse too, so one bad landmark fails
   * the station. The nature code fills two fields, once required and once optional.
   */
  def parseLandmarks(xml : Node, qualitoId : Int) : Seq[Landmark] = {
    (xml \\ "ReperePointEau").map(landmark => {
      Try(dateFormat.parseDateTime((landmark \\ "DateDebValiditeReperePointEau").text)) match {
        case Success(dateDebut) =>

          Try(dateFormat.parseDateTime((landmark \\ "RefAltimetriquePointEau" \\ "DateDebValiditeRefAltimetrique").text)) match {
            case Success(sysAltiDateDebut) =>
              Landmark(
                qualitoId, Some(dateDebut),
                Try(dateFormat.parseDateTime((landmark \\ "DateFinValiditeReperePointEau").text)).toOption,
                Some((landmark \\ "HauteurReperePointEau").text.toDouble),
                Some((landmark \\ "RefAltimetriquePointEau" \\ "NatureRefAltimetrique" \\ "CdNatureRefAltimetrique").text.toInt),
                Try((landmark \\ "ComReperePointEau").text).toOption,
                Try((landmark \\ "RefAltimetriquePointEau" \\ "NatureRefAltimetrique" \\ "CdNatureRefAltimetrique").text.toInt).toOption,
                Some(sysAltiDateDebut)
              )
            case Failure(e) => throw new Exception("Landmark refAlti found without proper start date : " + e.getMessage, e)
          }
        case Failure(e) => throw new Exception("Landmark found without proper start date : " + e.getMessage, e)
      }

    })
  }

  /**
   * The end date is read only from a direct child, while the other fields search all descendants.
   * The altitude and system code must parse, or the station fails. ModeObtentionAltitude is
   * optional.
   */
  def parseAltimetrySystems(xml : Node, qualitoId : Int) : Seq[AltimetrySystem] = {
    (xml \\ "RefAltiPointEau").map(altimetrySystem => {
      Try(dateFormat.parseDateTime((altimetrySystem \\ "DateDebValiditeRefAltimetrique").text)) match {
        case Success(dateDebut) =>
          AltimetrySystem(
            qualitoId, Some((altimetrySystem \\ "NatureRefAltimetrique" \\ "CdNatureRefAltimetrique").text.toInt), Some(dateDebut),
            Try(dateFormat.parseDateTime((altimetrySystem \ "DateFinValiditeRefAltimetrique").text)).toOption,
            Some((altimetrySystem \\ "AltitudeRefAltimetriquePointEau").text.toDouble),
            Some((altimetrySystem \\ "SystAltimetriqueRefPointEau").text.toInt),
            Try((altimetrySystem \\ "ModeObtentionAltitude").text.toInt).toOption,
            Some((altimetrySystem \\ "ComRefAltimetriquePointEau").text)
          )
        case Failure(e) => throw new Exception("Altimetry system found without proper start date : " + e.getMessage, e)
      }

    })
  }

  /**
   * The usage code is resolved through the norsavo referential from the code, or from the label if
   * present. This lookup runs before the start date is checked, so it happens even for usages that
   * then throw.
   */
  def parseWaterUsageLinks(xml : Node, qualitoId : Int, norsavoCodes : Seq[NorsavoCode]) : Seq[Usage] = {
    (xml \\ "PeriodeUtilisationEau").map(usage => {
      val waterUsageCode = ReferentialUtil.getNorsavoCodeFromCodeOrReference(
        norsavoCodes, NorsavoConstants.USAGES_GENERAL,
        (usage \\ "UsageEau" \\ "CdUsageEau").text,
        Try((usage \\ "UsageEau" \\ "LbUsageEau").text).toOption,
        norsavoCodeDao)

      // The start date is read from a direct child only and is required. The end date is optional
      // and searched among all descendants.
      Try(dateFormat.parseDateTime((usage \ "DateDebUtilisationEau").text)) match {
        case Success(dateDebut) => Usage(qualitoId,
          Some(dateDebut),
          Try(dateFormat.parseDateTime((usage \\ "DateFinUtilisationEau").text)).toOption,
          Some(waterUsageCode),
          Some((usage \\ "UsageEau" \\ "LbUsageEau").text)
        )
        case Failure(e) => throw new Exception("Usage found without proper start date : " + e.getMessage, e)
      }
    })
  }
}
