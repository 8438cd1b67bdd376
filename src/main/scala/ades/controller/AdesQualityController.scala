/*
 * Imports quality stations and their samples for a job run, starting from a list of BSS codes.
 * execute reads the job parameters and gets Bss entries from getAdesCodes. It passes each entry to
 * the station import and, when a data mode is set, fetches that station's samples and hands them
 * to the data import. getAdesCodes builds entries from typed codes or from department and network
 * filters, resolving codes through the alvoria API, with a per-code fallback to the BRGM WFS, and
 * then attaches local qualitometer ids. Progress and errors go to the job log under the execution
 * id, and the imported station ids are returned and logged.
 */
package ades.controller

import java.net.URLEncoder

import ades.AdesWSUtil
import ades.controller.quality.{AdesQualityDataImport, AdesQualityStationImport}
import ades.dao.quality.OperationDao
import ades.dao.rpc.StationDao
import ades.model.hubeauCall.HubeauCodesResult
import ades.model.Bss
import constant.{ImportMode, IntegrationType}
import fr.aquasys.daeau.job.model.{GenericData, JobParameters, JobState}
import fr.aquasys.daeau.quality.itf.QualitometerDao
import fr.aquasys.daeau.quality.model.QualitometerCode
import fr.aquasys.daeau.referentials.norsavoCode.dao.NorsavoCodeDao
import fr.aquasys.daeau.station.links.network.{StationNetwork, StationNetworkDao}
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{JobLogUtil, JobUtil, StationTypeUtil}
import javax.inject.{Inject, Singleton}
import javax.management.InvalidApplicationException
import javax.xml.parsers.SAXParserFactory
import org.joda.time.DateTime
import play.api.libs.json.{JsError, JsValue, Json}
import play.api.libs.ws.WSClient
import util.WSUtil

import scala.annotation.tailrec
import scala.util.{Failure, Success, Try}
import scala.xml.XML

@Singleton
class AdesQualityController @Inject()(implicit ws: WSClient,
                                      AdesQualityDataImport: AdesQualityDataImport,
                                      AdesQualityStationImport : AdesQualityStationImport,
                                      stationDao: StationDao, operationDao : OperationDao, NorsavoCodeDao: NorsavoCodeDao,
                                      qualitometerDao: QualitometerDao, adesWSUtil: AdesWSUtil, logUtil: LogUtil,
                                      StationNetworkDao: StationNetworkDao, JobLogUtil:JobLogUtil) {

  /**
   * Runs execute and wraps each returned station id in a GenericData stamped twice with the
   * current time, serialised as a JSON array string; an invalid message yields an empty array.
   */
  def executeManually(message : JsValue) : String = {
    val results = execute(message)
    Json.toJson(results.map(id => new GenericData(new DateTime(), new DateTime(), None, id))).toString()
  }

  def execute(message: JsValue): Seq[Int] = {
    message.validate[JobParameters].fold(
      error => {
        // Invalid parameters are logged with the JSON validation errors, and the job imports
        // nothing and returns an empty list.
        logUtil.error("Error validate Json to execute ades model :\n" + JsError.toJson(error).toString())
        Seq()
      },
      jobParameters => {
        implicit val jobExecutionId: Long = jobParameters.jobExecutionId

        // Station integration is detected by exact equality, while data integration takes the
        // first data type whose text contains ImportMode.DATA; that value is later compared with
        // NOTHING and REPLACE_HISTO to pick the mode.
        val stationIntegration = jobParameters.dataTypes.getOrElse(Seq()).find(p => p.equals(IntegrationType.STATION_INTEGRATION))
        val dataIntegration = jobParameters.dataTypes.getOrElse(Seq()).find(p => p.contains(ImportMode.DATA))

        implicit val filters: AdesFilter = JobUtil.getFilters[AdesFilter](jobParameters, jobExecutionId, JobLogUtil, new AdesFilter(), activeTimeZone = false)

        // The lookup list used to attach local ids holds all qualitometer codes, plus their old or
        // new BSS codes unless dontCheckInternalReferences is Some(true); None or Some(false)
        // keeps the extra lookup.
        val qualitometers: Seq[QualitometerCode] = qualitometerDao.getAllCodes ++
          (if (filters.dontCheckInternalReferences.contains(true)) Seq() else qualitometerDao.getAllOldOrNewBssCodes)
        // Norsavo codes are loaded only when station integration is requested. Otherwise an empty
        // list is passed.
        val norsavoCodes = if(stationIntegration.contains(IntegrationType.STATION_INTEGRATION))
          NorsavoCodeDao.getAll
        else Seq()

        // Set to false once the station import throws InvalidApplicationException; every later
        // group then returns no ids without calling the import again.
        var serviceAvailable = true

        val adesCodesFound: Seq[Bss] = getAdesCodes(filters, qualitometers)
        // grouped(1) makes one group per Bss, so each station import call handles a single code
        // and a failure loses only that code's ids.
        val groups: Seq[Seq[Bss]] = adesCodesFound.grouped(1).toSeq
        val importedIds: Seq[Int] = groups.flatMap(codes => {
          if (serviceAvailable && codes.nonEmpty) {
            // The abort check runs before each station import and again before each sample fetch
            // below.
            JobLogUtil.checkExecutionAbort(jobExecutionId)
            Try(AdesQualityStationImport.manageQualitometerStations(codes, jobExecutionId, stationIntegration,
              jobParameters.user.get, norsavoCodes, filters)) match {
              // This case must stay above the generic Failure case, otherwise the
              // unavailable-service error would be logged as a plain station error and the
              // remaining groups would still call the import.
              case Failure(_: InvalidApplicationException) =>
                JobLogUtil.log(jobExecutionId, JobState.ERROR, "ADES ws unavailable, please contact ADES support. Stopping job...", "")
                serviceAvailable = false
                Seq()
              case Success(qualitoCodes) =>
                dataIntegration match {
                  case Some(dataIntegration) if dataIntegration != ImportMode.NOTHING =>
                    qualitoCodes.foreach(oneCode => {
                      // REPLACE_HISTO fetches with no start date; other modes resume from the
                      // station's last operation date, or from none when the station has no id or
                      // no stored date.
                      val lastOperationDate = if (dataIntegration == ImportMode.REPLACE_HISTO) None
                      else oneCode.id.flatMap(id => operationDao.getLastDate(id))

                      JobLogUtil.checkExecutionAbort(jobExecutionId)
                      Try(adesWSUtil.callADESQualitoSamplesMultiple(oneCode, jobExecutionId, lastOperationDate)) match {
                        case Success(result) =>
                          val (adesBss, samples) = result
                          // The purge happens only after a successful fetch, so a failed fetch
                          // leaves the stored data in place.
                          if (dataIntegration == ImportMode.REPLACE_HISTO) {
                            JobLogUtil.log(jobExecutionId, JobState.INFO, "Purge all data", oneCode.wantedCode)
                            operationDao.purgeAll(adesBss.wantedCode, adesBss.id.get)
                            JobLogUtil.log(jobExecutionId, JobState.INFO, "No data in bdd", oneCode.wantedCode)
                          }
                          if (samples.isEmpty)
                            JobLogUtil.log(jobExecutionId, JobState.WARNING, "No samples found for bss " + adesBss.wantedCode, adesBss.wantedCode)
                          else {
                            JobLogUtil.log(jobExecutionId, JobState.INFO, "Begin insert for bss " + adesBss.wantedCode, adesBss.wantedCode)
                            // The last flag tells the insert whether this is a full replacement;
                            // adesBss must carry an id here, since id.get throws on None.
                            AdesQualityDataImport.insertMeasures(samples, adesBss.wantedCode, adesBss.id.get,
                              jobExecutionId, dataIntegration == ImportMode.REPLACE_HISTO, filters.producer)
                          }
                        // A sample failure is logged for this code only; the loop moves on and the
                        // station id is still part of the result.
                        case Failure(e) =>
                          JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during samples integration", "")
                          JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
                          logUtil.printError(e)
                      }
                    })
                  case _ =>
                }
                // Ids of the stations returned by the station import form the job's result whether
                // or not their samples were imported; each must have an id.
                qualitoCodes.map(_.id.get.toInt)
              // Any other station-import error is logged and skips this group without stopping the
              // job.
              case Failure(e) =>
                JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during Station integration", "")
                JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
                logUtil.printError(e)
                Seq()
            }
          }
          else {
            Seq()
          }
        })

        // The ids are also written to the job log joined by commas, e.g. ids 12 and 40 give
        // "12,40".
        JobLogUtil.log(jobExecutionId, JobState.STATION_IDS, importedIds.mkString(","), "")
        importedIds
      }
    )

  }

  /**
   * Builds Bss entries from the selection mode, then attaches local qualitometer ids. A mode other
   * than "codesMode" or "filtersMode" has no case and raises a MatchError.
   */
  def getAdesCodes(filters: AdesFilter, qualitoCodes: Seq[QualitometerCode])(implicit jobExecutionId: Long) : Seq[Bss] = {
    val codesWithoutId = filters.selectStationsMode match {
      case "codesMode" =>
        // Typed codes are upper-cased, cut at the first slash and trimmed, e.g. " abc/def" gives "
        // ABC/DEF", then " ABC", then "ABC".
        val stringCodes = filters.stationCodes.getOrElse(Seq()).map(_.toUpperCase.split("/")(0).trim)
        processToAdesBss(stringCodes)
      case "filtersMode" =>
        val departmentCodes: Seq[Bss] = filters.departmentCodes.map(codesStr => {
          // Departments are sent 50 per alvoria request, joined by an encoded comma.
          codesStr.split(",").grouped(50).toSeq.flatMap(codes => {
            getDepartmentCodesFromAlvoria(
              Seq(),
              sys.env.getOrElse("ALVORIA_URL", "https://alvoria.eaufrance.fr") + "/api/v1/qualite_nappes/stations?num_departement=" + codes.mkString("%2C") +
                "&fields=bss_id%2Ccode_bss&format=json&size=20000")
          })
        }).getOrElse(Seq())

        val networkCodes: Seq[Bss] = filters.network.map(networkId => {
          val networkStations: Seq[StationNetwork] = StationNetworkDao.getStations(StationTypeUtil.QUALITY, networkId)
          // Each network station is mapped by id to its qualitometer code; stations with no
          // matching qualitometer are dropped before resolution.
          processToAdesBss(networkStations.flatMap(nl => qualitoCodes.find(p => p.id.toInt == nl.idStation).map(o => o.code)))
        }).getOrElse(Seq()
        )
        // Department and network results are concatenated without removing duplicates; with
        // neither filter set the list is empty.
        departmentCodes ++ networkCodes
    }

    // An entry gets the id of the first qualitometer whose code equals its old or new code cut at
    // the first slash; entries with no match keep their id as None.
    codesWithoutId.map(adesCode => {
      qualitoCodes.find(p => adesCode.oldCode.map(_.split("/")(0)).contains(p.code) ||
        adesCode.newCode.map(_.split("/")(0)).contains(p.code)) match {
        case Some(qualitoFound) => adesCode.copy( id = Some(qualitoFound.id))
        case None => adesCode
      }
    })
  }

  /**
   * Collects department codes from alvoria, carrying the entries gathered so far into each
   * next-page call. A failed call on any page returns an empty Seq, which drops the entries of
   * earlier pages as well.
   */
  def getDepartmentCodesFromAlvoria(data: Seq[Bss], url: String)(implicit jobExecutionId: Long): Seq[Bss] = {
    WSUtil.simpleGet[HubeauCodesResult](url) match {
      case None =>
        JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error while getting codes from department via alvoria", "")
        JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error calling alvoria with this url : " + url, "")
        Seq()
      // While the response has a next link, its entries are appended and that link is fetched; the
      // page without one ends the recursion.
      case Some(result) if result.next.isDefined =>
        // follows the pagination of alvoria until there is no next page
        getDepartmentCodesFromAlvoria(data ++ result.data.map(data => new Bss(
          data.bss_id.getOrElse(data.code_bss),
          Some(data.code_bss.toUpperCase),
          data.bss_id.map(_.toUpperCase),
          None
        )), result.next.get
        )
      case Some(result) =>
        // Entries take bss_id when present, else code_bss, as the first field, code_bss
        // upper-cased as the second, and bss_id upper-cased as the third.
        data ++ result.data.map(data => new Bss(
          data.bss_id.getOrElse(data.code_bss),
          Some(data.code_bss.toUpperCase),
          data.bss_id.map(_.toUpperCase),
          None
        ))
    }
  }
  /**
   * Resolves codes into Bss entries by querying alvoria in both directions: new codes by bss_id
   * and old codes by code_bss.
   */
  def processToAdesBss(codes: Seq[String])(implicit jobExecutionId: Long): Seq[Bss] = {
    // Codes starting with "BSS" in any case count as new and all others as old, e.g. "bss001" is
    // new and "0123X/ABC" is old.
    val (newCodes, oldCodes) = codes.partition(_.toUpperCase.startsWith("BSS"))
    // Each old code is kept as given even when alvoria also returns it, so it can appear twice in
    // the result.
    val oldCodesBss = oldCodes.map(oldCode => {
      new Bss(
        oldCode,
        Some(oldCode.toUpperCase),
        None,
        None
      )
    })
    // Alvoria is called with at most 200 codes per request, joined by an encoded ", ".
    val newFromAlvoria = newCodes.grouped(200).toSeq.flatMap(groupCodes => {
      // The same bss_id or code_bss preference as the department lookup fills the first field
      // here.
      JobLogUtil.log(jobExecutionId, JobState.INFO, s"Call alvoria for ${groupCodes.length} codes", "")
      val url = sys.env.getOrElse("ALVORIA_URL", "https://alvoria.eaufrance.fr") + "/api/v1/niveaux_nappes/stations?bss_id=" + groupCodes.mkString("%2C%20") +
        "&fields=bss_id%2Ccode_bss&format=json&size=20000"
      WSUtil.simpleGet[HubeauCodesResult](url) match {
        case None =>
          JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error while getting old codes from new codes via alvoria", "")
          JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error calling alvoria with this url : " + url, "")
          Seq()
        case Some(result) =>
          result.data.map(data => new Bss(
            data.bss_id.getOrElse(data.code_bss),
            Some(data.code_bss.toUpperCase),
            data.bss_id.map(_.toUpperCase)
          ))
      }
    })
    // Old codes are looked up by code_bss with each slash encoded as %2F, and these entries take
    // code_bss as their first field.
    val oldFromAlvoria = oldCodes.grouped(200).toSeq.flatMap(groupCodes => {
      val url = sys.env.getOrElse("ALVORIA_URL", "https://alvoria.eaufrance.fr") + "/api/v1/niveaux_nappes/stations?code_bss=" + groupCodes.map(code =>
        code.replace("/", "%2F")).mkString("%2C%20") +
        "&fields=bss_id%2Ccode_bss&format=json&size=20000"
      WSUtil.simpleGet[HubeauCodesResult](url) match {
        case None =>
          JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error while getting old codes from new codes via alvoria", "")
          JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error calling alvoria with this url : " + url, "")
          Seq()
        case Some(result) =>
          result.data.map(data => new Bss(
            data.code_bss,
            Some(data.code_bss.toUpperCase),
            data.bss_id.map(_.toUpperCase)
          ))
      }
    })
    // Only new codes that no alvoria batch returned reach the BRGM WFS, one code per request.
    val notFoundAlvoria = newCodes.filter(code => !newFromAlvoria.exists(alvoriaFound => alvoriaFound.newCode.contains(code))).flatMap(getBssFromOldCodeViaBRGMwfs(_))

    // Entries keep this order: plain old codes, old codes found on alvoria, new codes found on
    // alvoria, then the WFS results.
    oldCodesBss ++ oldFromAlvoria ++ newFromAlvoria ++ notFoundAlvoria
  }

  /**
   * Looks up one new code on the BRGM WFS and returns a Bss with the old code it reports. Being
   * tail-recursive, the retries run as a loop, and the fallback message is logged once because
   * only the first call has retry 0.
   */
  @tailrec
  final def getBssFromOldCodeViaBRGMwfs(newBssCode:String, retry: Int = 0)(implicit jobExecutionId: Long): Option[Bss] = {
    if (retry == 0) {
      JobLogUtil.log(jobExecutionId, JobState.INFO, s"Code ${newBssCode} not found on alvoria, calling BRGM WFS... : ", newBssCode)
    }

    // The literal has no wildcard, so only the feature whose bss_id is the code matches.
    val filter: String = s"<Filter><PropertyIsLike wildcard='*' singleChar='.' escape='!'><PropertyName>bss_id</PropertyName><Literal>${newBssCode}</Literal></PropertyIsLike></Filter>"
    // The filter XML is URL-encoded as UTF-8 and appended to the GetFeature query; a call error
    // returns None with no retry.
    Try(
      WSUtil.getAsString(sys.env.getOrElse("BRGM_CATALOGUE_URL", "http://mapsref.brgm.fr/wxs/infoterre/catalogue") + "?SERVICE=WFS&VERSION=2.0.0&REQUEST=GetFeature&TYPENAME=BSS_EAU_POINT&PROPERTYNAME=code_bss,bss_id&Filter=" +
        URLEncoder.encode(filter, "UTF-8"))) match {
      case Failure(err) =>
        JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during BRGM WFS call : " + err.getMessage, newBssCode)
        logUtil.printError(err)
        None
      case Success(result) =>
        // A parsing error gives a warning and None with no retry; otherwise the text of all
        // code_bss elements is joined, which is empty when nothing matched.
        Try {
          // the response is parsed without doctype to keep external entities out
          val parserFactory = SAXParserFactory.newInstance()
          parserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
          (XML.withSAXParser(parserFactory.newSAXParser()).loadString(result) \\ "code_bss").text
        } match {
          case Failure(err) =>
            JobLogUtil.log(jobExecutionId, JobState.WARNING, "Code not found on BRGM WFS", newBssCode)
            logUtil.printError(err)
            None
          case Success(oldCode) =>
            // an empty answer is retried before giving up
            if (oldCode.trim.isEmpty && retry <= 3) {
              // With retry starting at 0, empty answers at retries 0 through 3 recurse, so the
              // branch below is reached on the call with retry 4.
              getBssFromOldCodeViaBRGMwfs(newBssCode, retry + 1)
            }else if (oldCode.trim.isEmpty) {
              JobLogUtil.log(jobExecutionId, JobState.WARNING, s"Code ${newBssCode} not found, with call retried 3 times", newBssCode)
              // Without an old code the entry still carries the new code in its first and third
              // fields, with None as the second.
              Some(Bss(newBssCode, None, Some(newBssCode)))
            } else {
              JobLogUtil.log(jobExecutionId, JobState.INFO, s"Code ${newBssCode} successfully fetched from BRGM WFS, oldcode found : ${oldCode}", newBssCode)
              // The old code found is upper-cased into the second field; the new code fills the
              // first and third.
              Some(Bss(newBssCode, Some(oldCode.toUpperCase), Some(newBssCode)))
            }
        }
    }
  }
}
