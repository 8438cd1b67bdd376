/*
 * Imports DDASS_DISTR XML sample files into quality stations, points, operations and analyses,
 * started either by a queued job message or by a direct call carrying a Base64 file.
 * executeJobImportFichier unzips the upload directory, selects files for each parameter set, can
 * validate them against the DDASS_DISTR XSD, and passes each parsed tree to processFile;
 * executeImportFichier writes its decoded content to a temporary file and calls processFile with
 * fixed flags. processFile flattens the StationPrelevement/LocalPrelevement blocks into rows and,
 * unless points are used, registers installations and distribution or production units. For each
 * Demande/Prelevement it then resolves or creates the station and point through gestionStation and
 * gestionStationAqua6bo, and writes the environmental measures and one operation with its
 * analyses. The mutable listStationPurge is shared across these calls, so a station's history is
 * purged at most once per parameter set.
 */
package selsaNor.controller

import java.io.File
import javax.inject.{Inject, Singleton}

import ades.dao.quality.{AnalysisDao, OperationDao, SampleDao}
import ades.dao.rpc.StationDao
import api.Model
import constant.{IntegrationType, JobState}
import alnebex.model.{AlnebexIntegrationParameter, AlnebexParameters}
import fr.aquasys.utils.{JobLogUtil, JobUtil}
import model.{ImportQualityDefaultValue, ImportQualityDefaultValueFind}
import fr.aquasys.daeau.distribution_unit.domain.input.DistributionUnitInput
import fr.aquasys.daeau.distribution_unit.itf.DistributionUnitDao
import play.api.libs.ws._
import fr.aquasys.daeau.installation.itf.InstallationDao
import fr.aquasys.daeau.job.model.JobParameters
import fr.aquasys.daeau.production_unit.domain.input.ProductionUnitInput
import fr.aquasys.daeau.production_unit.itf.ProductionUnitDao
import fr.aquasys.daeau.quality.domain.QualitometerWithLinks
import fr.aquasys.daeau.quality.itf.{QualitometerDao, QualitometerPointDao, QualitometerPointOperationsEnvDao}
import fr.aquasys.daeau.quality.model.{QualitometerPoint, QualitometerPointOperationsEnv}
import fr.aquasys.daeau.referentials.contributor.itf.ContributorsDao
import fr.aquasys.daeau.station.links.stationlink.{StationLink, StationLinkDao}
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting
import fr.aquasys.rabbitmq.util.LogUtil
import java.util.Base64
import java.nio.file.Files

import fr.aquasys.daeau.referentials.norsavoCode.dao.NorsavoCodeDao
import org.joda.time._
import org.joda.time.format.DateTimeFormat
import brimeVel.controller.BrimeVelController
import brimeVel.domain.input.{BrimeVelAnalysisInput, BrimeVelOperationInput}
import play.api.libs.json.{JsError, Json, JsValue}
import brimeVel.dao.Aqua6boBrimeVelDao
import util.{DateUtil, JobParametersUtil, ZipUtil, xsd}
import util.qualito.ContributorUtil

import scala.util.{Failure, Try}
import scala.xml.XML

/**
 * A single instance serves every message, and its one piece of mutable state is listStationPurge.
 * The constructor parameter named JobLogUtil shadows the imported name inside the class, so every
 * JobLogUtil.log or setFileProcessed call below goes through the injected instance.
 */
@Singleton
class SelsaNorController @Inject()(implicit ws: WSClient, qualitometerDao: QualitometerDao,
                                     brimeVelController: BrimeVelController,
                                     stationDao: StationDao, contributorDao: ContributorsDao,
                                     operationDao: OperationDao,
                                     aqua6boBrimeVelDao: Aqua6boBrimeVelDao,
                                     qualitometerPointDao: QualitometerPointDao,
                                     sampleDao: SampleDao, analysisDao: AnalysisDao,
                                     qualitoPointOperationsEnvDao : QualitometerPointOperationsEnvDao,
                                     logUtil: LogUtil, installationDao: InstallationDao,
                                     norsavoCodeDao: NorsavoCodeDao, distributionUnitDao: DistributionUnitDao,
                                     productionUnitDao: ProductionUnitDao,
                                     stationLinkDao: StationLinkDao,
                                     JobLogUtil: JobLogUtil
                                    ) extends Model {

  /**
   * Joda formatter for second-precision timestamps with a literal T between the date and the time;
   * processFile parses its dates with the DateUtil formatters.
   */
  private val dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss")

  /**
   * Binding key under which this model receives messages; execute then dispatches on the exact
   * routing key of each message.
   */
  override def getRoutingKey(): String = "integration.import.selsanor"

  /**
   * Only the SelsaNor file-integration key starts an import. Any other key is logged at info level
   * and the message is dropped without an error in a job log.
   */
  override def execute(routingKey: String, message: JsValue): Unit = {
    routingKey match {
      case IntegrationEngineRouting.INTEGRATION_FICHIER_SELSANOR => executeJobImportFichier(message)
      case s: String => logUtil.info("Bad routing key => " + s)

    }
  }

  /**
   * Codes of stations already purged in the current parameter set. processFile compares them
   * case-insensitively and appends to the list, so a second sample of the same station does not
   * purge what the first one just wrote; executeJobImportFichier empties it before each parameter
   * set.
   */
  var listStationPurge: Seq[String] = Seq()

  /**
   * Runs a queued import. A payload that is not valid JobParameters is only written to the
   * application log and no job log entry is made; otherwise every parameter set of the job is
   * processed in turn.
   */
  def executeJobImportFichier(message: JsValue): Unit = {
    message
      .validate[JobParameters]
      .fold(
        error => {
          logUtil.error(s"Error validate Json to execute integration :\n${JsError.toJson(error).toString}")
        },
        jobParameters => {
          val jobExecutionId: Long = jobParameters.jobExecutionId
          // The user is required: get throws NoSuchElementException when the payload has none,
          // before any file is opened.
          val user: String = jobParameters.user.get
          // The directory is UPLOAD_DIRECTORY, or an empty string when that variable is unset,
          // followed directly by the job path with no separator added, so the path has to bring
          // its own leading separator.
          val baseDir: String = sys.env.getOrElse("UPLOAD_DIRECTORY", "")
          val directory: String = baseDir + jobParameters.path.getOrElse("")

          // Archives in the directory are unzipped first; when unzipping reports failure no
          // parameter set runs at all.
          if (ZipUtil.unzipFiles(directory)(JobLogUtil, jobExecutionId)) {

            // Each AlnebexParameters entry is a separate pass over its own subdirectory, with its
            // own flags and defaults.
            val parameters = JobUtil.getParameters[AlnebexParameters](jobParameters, jobExecutionId)

            val stationIntegrationValue: Boolean = JobParametersUtil.hasDataType(jobParameters, IntegrationType.STATION_INTEGRATION)
            // Data integration is forced on, so the job's data types only decide station
            // integration and whether operations are written as full integration.
            val dataIntegration: Boolean = true
            val dataFullIntegration: Boolean = JobParametersUtil.hasDataType(jobParameters, IntegrationType.DATA_FULL_INTEGRATION)

            parameters.foreach { param =>
              // Defaults for absent parameters: the base directory itself, no rename, no XSD
              // validation, no history purge, the file mask DDASS*.xml, and the local-code path
              // (withPoint off).
              val subDir: String = param.directory.getOrElse("")
              val rename: Boolean = param.rename.getOrElse(false)
              val validation: Boolean = param.validation.getOrElse(false)
              // create=false stops missing stations from being created; without the flag they are.
              val noCreateStation: Boolean = !param.create.getOrElse(true)
              val purge: Boolean = param.histoPurge.getOrElse(false)
              val campaignId: Option[Double] = param.campaignId
              val filter: String = param.filter.getOrElse("DDASS*.xml")
              val withPoint: Boolean = param.withPoint.getOrElse(false)
              // Emptied here so a purge done in an earlier parameter set does not stop the same
              // station from being purged again.
              listStationPurge = Seq()

              // The mask comes from the parameter set with *.xml as the other pattern passed; the
              // job parameters are passed too.
              val filesToProcess: Seq[File] = JobParametersUtil.getFilesToProcess(directory + subDir, jobParameters, Some(filter), Some(true), "*.xml")
              logUtil.debug("nombre de fichier DDASS_DISTR à traiter après le filtre : " + filesToProcess.length + " dans le dossier " + directory + subDir)

              // An empty selection is only a warning in the job log, not an error.
              if (filesToProcess.length > 0) {

                filesToProcess.foreach{ f =>
                  // Each file runs in its own Try: any exception while parsing, validating or
                  // importing it is logged as a possibly corrupted file and the loop moves on;
                  // such a file is neither marked processed nor renamed.
                  Try{
                    logUtil.debug("traitement du fichier " + f)
                    JobLogUtil.log(jobExecutionId, JobState.INFO, "Threatment of  file " + f, " ", " ")
                    // Parser without external entity resolution
                    val parserFactory = javax.xml.parsers.SAXParserFactory.newInstance()
                    parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
                    parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
                    val xmlResult = XML.withSAXParser(parserFactory.newSAXParser()).loadFile(f)

                    // The validator returns a status and a message. 200 means valid, and with
                    // validation off the pair (200, "") is used, so every parsed file goes on to
                    // processFile.
                    val (resultNb, resultString) = if (validation) {
                      xsd.validate(xmlResult, "DDASS_DISTR.xsd", Some(jobParameters.jobExecutionId))
                    } else {
                      (200, "")
                    }

                    if (resultNb == 200) {

                      // stations = None imports every station in the file, and the defaults
                      // (producer, sampler, lab, support and so on) come from this parameter set.
                      processFile(withPoint = withPoint, xmlResult = xmlResult, purge = purge, stationIntegrationValue = stationIntegrationValue,
                        dataIntegration = dataIntegration, dataFullIntegration = dataFullIntegration, jobExecutionId = Some(jobParameters.jobExecutionId),
                        campaignId = campaignId, stations = None, defaultValueOption = Some(ImportQualityDefaultValue.parseFromALNEBEXParameters(param)),
                        noCreateStation = noCreateStation, f = f.getName)

                      // Marked processed only after processFile returns, and whether or not
                      // individual samples in it failed.
                      JobLogUtil.setFileProcessed(f.getName, jobExecutionId)

                      if (rename) {
                        // A file DDASS1.xml becomes DDASS1.xml.<14-digit timestamp>.DONE, so its
                        // name no longer ends in .xml.
                        val now = new DateTime()
                        // A failed rename is only a warning and the file stays marked processed.
                        if(!f.renameTo(new File(f.getAbsolutePath + "." + now.toString("yyyyMMddHHmmss") + ".DONE"))){
                          logUtil.error("Error to rename file " + f)
                          JobLogUtil.log(jobExecutionId, JobState.WARNING, "Error to rename file " + f, " ")
                        }
                      }
                    } else {
                      // An XSD failure is logged as an error with the validator's message; the
                      // file is not marked processed.
                      logUtil.error(resultString + f)
                      JobLogUtil.log(jobExecutionId, JobState.ERROR, resultString, f.getName())
                    }
                  } match {
                    case Failure(error) => {
                      logUtil.printError(error)
                      JobLogUtil.log(jobExecutionId, JobState.ERROR, "Can't read file data, possible corrupted file : " + f.getName(),
                        "", f.getName())
                    }
                    case _ =>
                  }
                }
              }else {
                // Same message in the application log and, as a warning, in the job log.
                logUtil.info("No files to process (due to filter or files found on job logs) " + directory + subDir)
                JobParametersUtil.jobLog(Some(jobExecutionId), JobState.WARNING, "No files to process (due to filter or files found on job logs) " + directory + subDir, "", "")
              }
            }
          }
        })
  }

  /**
   * Imports one parsed document. Any scenario other than DDASS_DISTR is logged as an error and
   * nothing is written. For a valid one it builds listStation, builds and registers units unless
   * withPoint is set, and then handles each Demande/Prelevement on its own: resolve the station,
   * add a unit link, purge if asked, and insert the measures and analyses. A failure inside a
   * sample is caught so that later samples still run. A failure while building the rows aborts the
   * whole call.
   */
  def processFile(withPoint: Boolean, xmlResult: scala.xml.Elem, purge: Boolean, stationIntegrationValue: Boolean, dataIntegration: Boolean, dataFullIntegration: Boolean,
                  jobExecutionId: Option[Long], campaignId: Option[Double], stations: Option[Seq[String]],
                  defaultValueOption: Option[ImportQualityDefaultValue] = None, noCreateStation: Boolean, f: String): Unit = {
    import scala.xml.NodeSeq

    // With no defaults given, all seven fields are empty. ContributorUtil.getDefaultValue turns
    // the value into the fallbacks read below: producer, sampler, labo, support, fraction,
    // qualification and status.
    val oldDefaultValue: ImportQualityDefaultValue = defaultValueOption.getOrElse(ImportQualityDefaultValue(None, None, None, None, None, None, None))
    val defaultValue: ImportQualityDefaultValueFind = ContributorUtil.getDefaultValue(oldDefaultValue)

    val noeudatraiter: NodeSeq = xmlResult
    val scenario = xmlResult \ "Scenario" \ "CodeScenario"
    // Only the DDASS_DISTR scenario, in any case, is imported.
    if (!(scenario.text.isEmpty) && scenario.text.equalsIgnoreCase("DDASS_DISTR")) {
      // Taken from Scenario/Destinataire/CdIntervenant; when that text is empty or the element is
      // missing, the default producer id written as a string is used.
      val emeteurCode: Option[String] = if ((xmlResult \ "Scenario" \ "Destinataire" \ "CdIntervenant").text.isEmpty) {
        defaultValue.producer.map(contId => contId.toString)
      } else {
        Option((xmlResult \ "Scenario" \ "Destinataire" \ "CdIntervenant").text)
      }

      val listStationPrelevement = xmlResult \ "StationPrelevement"
      // One row per LocalPrelevement inside each StationPrelevement: (station code before the
      // first '/', local label cut to 100 characters and then to its first '/' segment, local
      // type, full local code, the StationPrelevement node, X, Y, projection). A local block
      // without CdLocalPrelevement makes scheme2ID(0) throw, which aborts the whole file.
      val listStation: Seq[(String, Option[String], Option[String], String, NodeSeq, Option[Double], Option[Double], Option[Double])] = listStationPrelevement.foldLeft(Seq[(String, Option[String], Option[String], String, NodeSeq, Option[Double], Option[Double], Option[Double])]()) {
        (acc, station) => {
          val schemeID = station \ "CdStationPrelevement"
          val localPrel = station \ "LocalPrelevement"
          var localRows: Seq[(String, Option[String], Option[String], String, NodeSeq, Option[Double], Option[Double], Option[Double])] = Seq[(String, Option[String], Option[String], String, NodeSeq, Option[Double], Option[Double], Option[Double])]()
          localPrel.foreach(localPrelevement => {
            val scheme2ID = localPrelevement \ "CdLocalPrelevement"
            // The Try always succeeds, so the type is always Some, holding empty text when the
            // element is absent; the same holds for the label below.
            val typ = Try((localPrelevement \ "TypeStationPrelevement").text).toOption

            val scheme2Name = Try((localPrelevement \ "LbLocalPrelevement").text.take(100)).toOption
            // Coordinates and projection are None when missing or not numeric, for example an
            // empty CoordXLocalPrelevement.
            val scheme2X = Try((localPrelevement \ "CoordXLocalPrelevement").text.toDouble).toOption
            val scheme2Y = Try((localPrelevement \ "CoordYLocalPrelevement").text.toDouble).toOption
            val scheme2Proj = Try((localPrelevement \ "ProjLocalPrelevement").text.toDouble).toOption
            // For A/B this gives A and for A it gives A. A missing or empty code gives the literal
            // string "None", and so does "/", which splits into nothing.
            val bss = if (schemeID.size > 0 && !schemeID(0).text.isEmpty && schemeID(0).text.split("/").size > 0) {
              schemeID(0).text.split("/")(0)
            } else {
              "None"
            }
            // scheme2Name is never empty here, so name is always Some; with no label it is
            // Some("").
            val name = if (scheme2Name.isEmpty) {
              None
            } else {
              Some(scheme2Name.get.split("/").head)
            }

            localRows = localRows ++ Seq((bss, name, typ, scheme2ID(0).text, station, scheme2X, scheme2Y, scheme2Proj))
          })
          acc ++ localRows
        }
      }

      // With withPoint no units are registered, and the link step below is skipped as well.
      val listUDI: Seq[(String, Option[String], Option[String], Option[String], Option[String])] = if(withPoint){
        Seq()
      }else{
        // One row per StationPrelevement: (full station code, type, label cut to 100 characters,
        // commune code, commune label). Every optional field is Some, holding empty text when its
        // element is missing.
        listStationPrelevement.foldLeft(Seq[(String, Option[String], Option[String], Option[String], Option[String])]()) {
          (acc, station) => {
            val codeUDI= Try((station \ "CdStationPrelevement").text).get
            val typeUdi = Try((station \ "TypeStationPrelevement").text).toOption
            val nomUdi = Try((station \ "LbStationPrelevement").text.take(100)).toOption
            val communeUDI = Try((station \ "Commune"\ "CdCommune").text).toOption
            val liblcommuneUDI = Try((station \ "Commune" \ "LbCommune").text).toOption
            acc ++ Seq((codeUDI, typeUdi, nomUdi, communeUDI, liblcommuneUDI))
          }
        }
      }
      // A unit is created only when none exists with that code, so importing the same file again
      // adds nothing. CAP and MCA become installations, UDI a distribution unit and TTP a
      // production unit; any other type, including an empty one, creates nothing. Each unit gets
      // the code and label, and installations also get the commune code and the job execution id
      // as an Int.
      if(!withPoint){listUDI.map{s => if(s._2.isDefined){s._2.get match {
        case "CAP"| "MCA" => if(installationDao.get(s._1).isEmpty){
          installationDao.insert(fr.aquasys.daeau.installation.domain.InstallationWithLinks(None, Some(s._1), s._3, Some(0), None, None, None, None, None,
            None, s._4, None, None, None, None, None, None, None, None, None, None, None, None, None, None, None, None, jobExecutionId.map(_.toInt), None, None, None, None,
            None, None, None, None, None, None, None, None, None))
        }
        case "UDI" => if(distributionUnitDao.get(s._1).isEmpty){distributionUnitDao.insert(DistributionUnitInput(None, s._1, s._3, None,None, None,None,None,None,None,None,None))}
        case "TTP" => if(productionUnitDao.get(s._1).isEmpty){productionUnitDao.insert(ProductionUnitInput(None, Some(s._1), s._3,
          None,None,None,None,None,None,None,None,None,None,
          None,None,None,None,None,None,None,None,None,None,
          None,None,None,None,None,None,None,None,None,None,
          None,None,None,None,None,None,None,None))}
        case _ =>
      }}}
      }

      // Samples are read from every Demande/Prelevement under the root, and each one is imported
      // independently of the others.
      val samples = (noeudatraiter \ "Demande" \ "Prelevement")

      samples.foreach(channelPrelevementNode => {
        // Any exception that escapes this block is caught by the catch at the end of the sample,
        // so only this sample is lost.
        try {
          val schemeID = channelPrelevementNode \ "StationPrelevement" \ "CdStationPrelevement"
          val scheme2ID = channelPrelevementNode \ "LocalPrelevement" \ "CdLocalPrelevement"
          // Read at the document level, so every sample of the file gets the same producer; when
          // the text is empty, the default producer id is used as a string.
          val producerCode = if ((noeudatraiter \ "Demande" \ "Commanditaire" \ "CdIntervenant").text.isEmpty) {
            defaultValue.producer.map(contId => contId.toString)
          } else {
            Some((noeudatraiter \ "Demande" \ "Commanditaire" \ "CdIntervenant").text)
          }

          val numSample = (channelPrelevementNode \ "CdPrelevement").text
          val purpose = (channelPrelevementNode \ "FinalitePrel").text
          // None when AccredPrel is missing or not an integer.
          val accreditation = Try((channelPrelevementNode \ "AccredPrel").text.toInt).toOption
          val localisation: Option[String] = if (!(channelPrelevementNode \ "LocalExactePrel").text.isEmpty) {
            Option((channelPrelevementNode \ "LocalExactePrel").text)
          } else {
            None
          }

          // A sample without StationPrelevement/CdStationPrelevement throws here, and only that
          // sample is skipped.
          val station = schemeID(0).text
          val bss = station.split("/")(0)
          // Local code up to the first '/', or None when the sample has no non-empty local code.
          val bss2: Option[String] = if (scheme2ID.size > 0 && !scheme2ID(0).text.isEmpty && scheme2ID(0).text.split("/").size > 0) {
            Some(scheme2ID(0).text.split("/")(0))
          } else {
            None
          }

          // With withPoint the first row of the station code is taken; otherwise the row whose
          // full local code equals bss2, and bss2.get throws when the sample has no local code.
          // Only the matched row's local label is used, as name.
          val myStation = if(withPoint){listStation.find(s => s._1 == bss)}else{listStation.find(s => s._4 == bss2.get)}
          val name = if (myStation.isDefined) {
            myStation.get._2
          } else {
            None
          }
          // Takes the text between the first pair of double quotes in the serialised element,
          // which is its first attribute value. For <CdStationPrelevement
          // schemeAgencyID="3">A/B</CdStationPrelevement> this gives "3", and an empty or missing
          // attribute gives "0".
          val schemeAgencyID: String = if (schemeID.toString().split("\"", 10000).size > 1 && schemeID.toString().split("\"", 10000)(1).size >
            0) {
            schemeID.toString().split("\"", 10000)(1)
          } else {
            "0"
          }
          // Same first-attribute rule for the local code. Both values go through toInt when
          // gestionStation is called, so a non-numeric attribute drops the sample; "0" leads to
          // the branches for agency values outside 1 to 5.
          val schemeAgencyID2: String = if (scheme2ID.toString().split("\"", 10000).size > 1) {
            if (scheme2ID.toString().split("\"", 10000)(1).size > 0) {
              scheme2ID.toString().split("\"", 10000)(1)
            } else {
              "0"
            }
          } else {
            "0"
          }

          // With stations = None every sample is imported; with a list, only samples whose station
          // code before '/' appears in it.
          if (stations.isEmpty || stations.getOrElse(Seq()).contains(bss)) {

            // The rows of the sample's station, in both modes. gestionStation takes
            // myStation.head, so an empty result throws and the outer catch drops the sample.
            val stationRows = listStation.filter(s => s._1 == bss)
            // DatePrel must match DateUtil.dateFormater, or parseDateTime throws and the sample is
            // dropped.
            val dtePrel: DateTime = DateUtil.dateFormater.parseDateTime((channelPrelevementNode \ "DatePrel").text)

            val supportXml: String = (channelPrelevementNode \ "Support" \ "CdSupport").text

            // The support code is padded to two characters. Empty text takes the default support,
            // or "03" when no default exists; "3" becomes "03"; two or more characters pass
            // unchanged.
            val support: String = supportXml.length match {
              case 0 => defaultValue.support.map(supportId => supportId.toString).getOrElse("03")
              case 1 => "0" + supportXml
              case 2 => supportXml
              case _ => supportXml
            }
            // Without points the local code is passed as the station code and "031" as the point
            // code. The same literal becomes codePoint below, so the operation lands on the point
            // found or created here.
            val retour: Option[String] = if(withPoint){
              gestionStation(stationIntegrationValue, Some(bss), bss2, jobExecutionId, name, schemeAgencyID.toInt, schemeAgencyID2.toInt,
                dtePrel, None, None, noCreateStation, f, stationRows, None)
            }else{
              gestionStation(stationIntegrationValue, bss2, None, jobExecutionId, name, schemeAgencyID.toInt, schemeAgencyID2.toInt,
                dtePrel, None, None, noCreateStation, f, stationRows, Some("031"))
            }
            // Some carries the code of the qualitometer the sample's data goes to. None means no
            // station was resolved or created; it is logged again here as "Station not found".
            retour match {
              case Some(codebss) => {
                if (dataIntegration || dataFullIntegration) {
                  // The station is found by its code first and then by internal reference. When
                  // both lookups miss, the error is logged here and again below, and nothing else
                  // is written for the sample.
                  val stationId = qualitometerDao.get(codebss) match {
                    case Some(station) => Some(station.id)
                    case _ => qualitometerDao.getInternalReferenceByCode(codebss) match {
                      case Some(station) => Some(station.id)
                      case _ => JobParametersUtil.jobLog(jobExecutionId, JobState.ERROR, " Station not found for codebss " + codebss, codebss, f); None
                    }
                  }
                  if(!withPoint){
                    // listUDI holds the full station code. head throws when no listUDI row has it,
                    // and the outer catch drops the sample. Types other than CAP, MCA, UDI and TTP
                    // get no link.
                    val unitRow = listUDI.filter(s => s._1 == station).head
                    // The type is always defined because it comes from element text, so get does
                    // not throw here. CAP and MCA share one link type; UDI and TTP each have their
                    // own.
                    val link: Option[StationLink] = unitRow._2.get match{
                      case "CAP" | "MCA" => Some(StationLink(bss, 7, bss2.get, 3, None))
                      case "UDI" => Some(StationLink(bss, 6, bss2.get, 3, None))
                      case "TTP" => Some(StationLink(bss, 5, bss2.get, 3, None))
                      case _ => None
                  }
                    // One link per station, link type and local point; later samples of the same
                    // point add nothing.
                    link.foreach(link => if(!stationLinkDao.get(bss, link.stationType).exists(_.linkedCode == link.linkedCode)) {stationLinkDao.add(link)})
                  }

                  if(stationId.isDefined){
                    // The purge runs before any insert for the station and at most once per code
                    // in a parameter set. As the log says, purgeAll removes the station's data,
                    // and the code is then remembered in listStationPurge.
                    if (purge) {
                      val station = listStationPurge.find(p => p.equalsIgnoreCase(codebss))
                      if (station.isEmpty) {
                        JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "Purge all data for qualitometer : " + codebss, codebss, f)
                        operationDao.purgeAll(codebss, stationId.get)
                        listStationPurge ++= Seq(codebss)
                      }
                    }

                    val lastOperationStart: Option[DateTime] = operationDao.getLastOperation(codebss).map(lastOp => lastOp.start)

                    /************************ MesureEnvironnementale ************************/
                    logUtil.info("Integrate " + channelPrelevementNode.length + " samples for station " + codebss)

                    // This catch covers the whole data step, including a non-numeric support and a
                    // bad CdParametre. The failure goes to the application log, and the job log
                    // only records the END line at info level.
                    try {
                      val normProd = (channelPrelevementNode \ "NormeProduit").text
                      val natProd = Try((channelPrelevementNode \ "NatureProduit").text).toOption
                      val useProduct = Try((channelPrelevementNode \ "UsageProduit").text).toOption
                      val echantillon = (channelPrelevementNode \ "Echantillon")
                      // The sample's laboratory is the fallback for analyses that name none.
                      val labo: String = (echantillon \ "Laboratoire" \ "CdIntervenant").text
                      val numSampleSupport = (echantillon \ "CompletEchant").text

                      // With HeurePrel, the date and time are joined with a space and parsed by
                      // the date-hour formatter. Without it only the date is parsed, so the
                      // operation starts at midnight of the sample day.
                      val opDate = if ((channelPrelevementNode \ "HeurePrel").text.isEmpty){
                        DateUtil.dateFormater.parseDateTime((channelPrelevementNode \ "DatePrel").text)
                      }else{
                        DateUtil.lorvonorDatehourFormater.parseDateTime((channelPrelevementNode \ "DatePrel").text + " " + (channelPrelevementNode \ "HeurePrel").text)
                      }
                      // The sampler comes from Preleveur/CdIntervenant, or from the default
                      // sampler id when the text is empty.
                      val samplerCode = if ((channelPrelevementNode \ "Preleveur" \ "CdIntervenant").text.isEmpty){
                        defaultValue.sampler.map(contId => contId.toString)
                      }else{
                        Option((channelPrelevementNode \ "Preleveur" \ "CdIntervenant").text)
                      }

                      // \\ collects every MesureEnvironnementale at any depth below the sample. A
                      // non-numeric CdParametre throws outside any inner catch, so the catch
                      // below skips the whole sample, analyses included.
                      val listMesureEnvironnementale: Seq[QualitometerPointOperationsEnv] = (channelPrelevementNode \\ "MesureEnvironnementale") flatMap( mesureEnvironnementale => {
                        val parameterCode = (mesureEnvironnementale \ "Parametre" \ "CdParametre").text
                        val measureDate = if((mesureEnvironnementale \ "DateParEnv").text.isEmpty){
                          None
                        }else Some(DateUtil.dateFormater.parseDateTime((mesureEnvironnementale \ "DateParEnv").text))
                        val unitCode = (mesureEnvironnementale \ "UniteReference" \ "CdUniteReference").text
                        Some(QualitometerPointOperationsEnv(stationId.get, None, None, measureDate, None, None, None, None, None, Some(parameterCode.toDouble), Some(unitCode)))
                      })

                      // The Echantillon and sample-level texts are concatenated. Option of element
                      // text is never None, so both values are always defined and may hold empty
                      // strings.
                      val DsCommemoratif: Option[String] = Option((channelPrelevementNode \ "Echantillon" \ "Commemoratif" \ "DsCommemoratif").text + (channelPrelevementNode \ "Commemoratif" \ "DsCommemoratif").text)
                      val ValCommemoratif: Option[String] = Option((channelPrelevementNode \ "Echantillon" \ "Commemoratif" \ "ValCommemoratif").text + (channelPrelevementNode \ "Commemoratif" \ "ValCommemoratif").text)

                      /************************* ANALYSES **************************************************************/

                      val listanalyse: Seq[BrimeVelAnalysisInput] = (channelPrelevementNode \\ "Analyse") flatMap ( monanalyse => {
                        try {
                          // CdMethode is required and numeric; missing or non-numeric text throws
                          // NumberFormatException and drops this analysis with a warning.
                          val methode = (monanalyse \ "Methode" \ "CdMethode").text.toInt
                          val groupCode = (monanalyse \ "GroupeParametres" \ "CdGroupeParametres").text
                          val parameterCode = (monanalyse \ "Parametre" \ "CdParametre").text
                          val remark: Option[Int] = Try((monanalyse \ "RqAna").text.toInt).toOption

                          // There is no value when RsAna is "n interprétable" in any case or RqAna
                          // is 0; otherwise RsAna must parse as a double. For example, RqAna 1
                          // with RsAna 0.5 gives Some(0.5), RqAna 0 with RsAna 0.5 gives None, and
                          // an empty RsAna with RqAna 1 drops the analysis.
                          val measure = if ((monanalyse \ "RsAna").text.equalsIgnoreCase("n interprétable")) {
                            None
                          } else if (remark.contains(0)) {
                            None
                          } else {
                            Some((monanalyse \ "RsAna").text.toDouble)
                          }
                          // With no fraction code the default fraction is used; when one is
                          // present it must be an integer, or the analysis is dropped.
                          val fractionCode = if ((monanalyse \ "FractionAnalysee" \ "CdFractionAnalysee").text.isEmpty){
                            defaultValue.fraction
                          }else{
                            Option((monanalyse \ "FractionAnalysee" \ "CdFractionAnalysee").text.toInt)
                          }
                          // The lab is taken from the analysis first, then from the sample's
                          // Echantillon lab, then from the default lab id.
                          val laboratoryCode = if ((monanalyse \ "Laboratoire" \ "CdIntervenant").text.isEmpty){
                            if(labo.isEmpty) defaultValue.labo.map(contId => contId.toString) else Option(labo)
                          }else{
                            Option((monanalyse \ "Laboratoire" \ "CdIntervenant").text)
                          }
                          val unitCode = ((monanalyse \ "UniteReference" \ "CdUniteReference").text)

                          val fraction = Option((monanalyse \ "FractionAnalysee" \ "LbFractionAnalysee").text)
                          val method = Option((monanalyse \ "Methode" \ "NomMethode").text)

                          val quantificationLimit: Option[Double] = Try((monanalyse \ "LQAna").text.toDouble).toOption

                          val accreditationCode: Option[Int] = Try((monanalyse \ "AccreAna").text.toInt).toOption

                          val location: Option[Int] = Try((monanalyse \ "InsituAna").text.toInt).toOption

                          // support is never empty after the padding above, so this always parses
                          // it. A non-numeric support drops every analysis, and support.toInt
                          // below then skips the sample.
                          val supportCode = if(support.isEmpty) defaultValue.support else Option(support.toInt)
                          // Qualification and status always come from the defaults and never from
                          // the file.
                          val qualificationCode = defaultValue.qualification
                          val statusCode = defaultValue.status

                          // The unit code is passed as None when it is empty. The producer,
                          // sampler and lab codes resolved above are attached to each analysis.
                          val analys = BrimeVelAnalysisInput(parameterCode, Some(opDate), measure, None,
                            None, supportCode, fractionCode, Some(methode), None,
                            accreditationCode, None, None, if(unitCode.nonEmpty){Some(unitCode)}else{None}, None, remark,
                            location, None, None, quantificationLimit, None, None, statusCode,
                            None, None, None, None, None, producerCode,
                            None, samplerCode, None, laboratoryCode, None,
                            qualificationCode, None, jobExecutionId, None)
                          Some(analys)
                        } catch {
                          case e: NumberFormatException =>
                            JobParametersUtil.jobLog(jobExecutionId, JobState.WARNING, "NumberFormatException " + e.getMessage, codebss, f)
                            None
                          // Any other exception is only printed to standard output, and other
                          // throwables are dropped silently; in both cases only this analysis is
                          // lost.
                          case ex: Exception =>
                            println(ex)
                            None
                          case _: Throwable =>
                            None
                        }
                      })

                      // Both parts are always defined, so the result depends on ValCommemoratif:
                      // DsCommemoratif "Odeur" with ValCommemoratif "nulle" gives "Odeur ( nulle
                      // )", and an empty ValCommemoratif gives DsCommemoratif alone, which may
                      // itself be an empty string.
                      val comm: Option[String] =
                        if (ValCommemoratif.isDefined && ValCommemoratif.get.length > 0) {
                          if (DsCommemoratif.isDefined) {
                            Some(DsCommemoratif.get + " ( " + ValCommemoratif.get + " )")
                          } else {
                            Some(ValCommemoratif.get)
                          }
                        } else {
                          if (DsCommemoratif.isDefined) {
                            Some(DsCommemoratif.get)
                          } else {
                            None
                          }
                        }

                      logUtil.info("Création d'opération : Localisation " + localisation)

                      val myCodePoint : Option[String] = if(withPoint){bss2} else Some("031")

                      // One operation per sample. support.toInt throws for a non-numeric support,
                      // and the sample's data step then stops; the campaign comes from the caller,
                      // and the analyses list is passed even when it is empty.
                      val operation = BrimeVelOperationInput(dateOperation = opDate, supportCode = Some(support.toInt),
                        producerCode = producerCode, samplerCode = samplerCode, campaignId = campaignId,
                        analysis = Some(listanalyse), accreditationCode = accreditation, codePoint = myCodePoint,
                        localisation = localisation)

                      JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "Begin enreg data ", codebss, f)

                      try{
                        // Full integration passes 1 to the environment DAO and 0 otherwise; the
                        // same flag goes to insertBrimeVel.
                        val typ = if(dataFullIntegration) 1 else 0
                        JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "Insert "+ listMesureEnvironnementale.size +" MesureEnvironnementale ", codebss, f)
                        // Environmental measures are written before the analyses. If
                        // insertBrimeVel throws, the catch below logs it as an error, and the
                        // measures already written remain.
                        listMesureEnvironnementale.map(measureEnv => qualitoPointOperationsEnvDao.insert(measureEnv, typ))

                        JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "Begin enreg analyse, " + listanalyse.size + " found ", codebss, f)


                        // A single operation goes in for the resolved code and qualitometer id.
                        brimeVelController.insertBrimeVel(Seq(operation), codebss, stationId.get,
                          jobExecutionId, dataFullIntegration, false)
                      } catch {
                        case ex: Exception => logUtil.printError(ex)
                          JobParametersUtil.jobLog(jobExecutionId, JobState.ERROR, "Error while inserting analyses : " + ex.getMessage, codebss, f)
                      }
                      JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, " END for station " + codebss, codebss, f)

                    } catch {
                      case ex: Exception =>
                        logUtil.error(ex.getMessage)
                        logUtil.printError(ex)
                        JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "END for station " + codebss, codebss, f)
                    }
                  } else {
                    JobParametersUtil.jobLog(jobExecutionId, JobState.ERROR, " Station not found for codebss " + codebss, codebss, f)
                  }
                }
              }
              case None => {
                JobParametersUtil.jobLog(jobExecutionId, JobState.ERROR, "Station not found ", "", f)
              }
            }
          }
        } catch {
          // Failures before the data step, such as a bad station code, date or agency attribute, a
          // missing unit row or no station rows, go only to the application log, and the loop
          // continues with the next sample.
          case ex: Exception => logUtil.printError(ex)
        }
      })
    } else {
      // The whole document is rejected with one job-log error naming the scenario found.
      JobParametersUtil.jobLog(jobExecutionId, JobState.ERROR, "Can't read file data, the scenario is not good  : " + scenario.text, "", f)
    }
  }

  /**
   * Inserts a point on qualitometer id from the listStation row whose station code equals code and
   * whose full local code equals code2; head throws when no row matches. The point takes the
   * sample date, the row's coordinates and label, and code2, and the DAO's result is returned.
   */
  def inserPoint(id: Double, jobExecutionId: Option[Long], code: Option[String], code2: Option[String], dtePrel: DateTime, f: String,
                 myStation: Seq[(String, Option[String], Option[String], String, scala.xml.NodeSeq, Option[Double], Option[Double], Option[Double])]): Option[QualitometerPoint] = {
    import scala.xml.NodeSeq

    val stationLocal: (String, Option[String], Option[String], String, NodeSeq, Option[Double], Option[Double], Option[Double]) = myStation.filter(s => s._1 == code.get && s._4 == code2.get).head
    val scheme2Name: Option[String] = stationLocal._2
    val scheme2X: Option[Double] = stationLocal._6
    val scheme2Y: Option[Double] = stationLocal._7
    val scheme2Proj: Option[Double] = stationLocal._8

    val point = QualitometerPoint(id, None, None, None,
      Some(dtePrel), None, None, scheme2X,
      scheme2Y, Some(code2.get), scheme2Name)
    JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "Point is create : " + code2.get, code.get, f)
    qualitometerPointDao.insert(point, id)

  }

  /**
   * Writes the matched row's label, X, Y and projection onto point code2 of qualitometer id and
   * returns what the DAO update returns. The log line is written first, so it appears even when
   * the row lookup then throws.
   */
  def updatePoint(id: Double, jobExecutionId: Option[Long], code: Option[String], code2: Option[String], dtePrel: DateTime, f: String,
                  myStation: Seq[(String, Option[String], Option[String], String, scala.xml.NodeSeq, Option[Double], Option[Double], Option[Double])]): Double = {
    import scala.xml.NodeSeq
    JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "Point is update : " + code2.get, code.get, f)
    val stationLocal: (String, Option[String], Option[String], String, NodeSeq, Option[Double], Option[Double], Option[Double]) = myStation.filter(s => s._1 == code.get && s._4 == code2.get).head
    val scheme2Name: Option[String] = stationLocal._2
    val scheme2X: Option[Double] = stationLocal._6
    val scheme2Y: Option[Double] = stationLocal._7
    val scheme2Proj: Option[Double] = stationLocal._8
    qualitometerPointDao.update(id, code2, scheme2Name, scheme2X, scheme2Y, scheme2Proj)
  }

  /**
   * Resolves the qualitometer code a sample writes to, creating the station and point when needed,
   * and returns None when it cannot. With a local code, a qualitometer registered under that code
   * wins at once. Otherwise the station code decides: agency values 1 to 5 are handled here, while
   * other values or equal codes go to gestionStationAqua6bo. Without a local code, the support
   * string stands in as the point code.
   */
  def gestionStation(integration: Boolean = true,
                     code: Option[String], code2: Option[String],
                     jobExecutionId: Option[Long],
                     name: Option[String], schemeAgencyID: Int, schemeAgencyID2: Int, dtePrel: DateTime,
                     coordX: Option[Double], coordY: Option[Double], noCreateStation: Boolean, f: String,
                     myStation: Seq[(String, Option[String], Option[String], String, scala.xml.NodeSeq, Option[Double], Option[Double], Option[Double])], support : Option[String]): Option[String] = {
    import scala.xml.NodeSeq

    // The StationPrelevement node of the first row supplies the commune, label and type whenever a
    // station must be created.
    val myStationNode: NodeSeq = myStation.head._5

    if (code2.isDefined) {
      // A qualitometer already stored under the local code is returned as it is, and no point is
      // touched.
      qualitometerDao.get(code2.get) match {
        case Some(station) => Some(station.code)
        case None => {
          if (code.isDefined) {
            if (schemeAgencyID >= 1 && schemeAgencyID <= 5) {
              qualitometerDao.findStation(code.get, code.get) match {
                case Some(station) => {
                  if (schemeAgencyID2 >= 1 && schemeAgencyID2 <= 5) {
                    // Points of the found station that carry the local code.
                    val listQualitoPoint = qualitometerPointDao.find(station.id, code2)

                    if (listQualitoPoint.isDefined && listQualitoPoint.get.size > 0) {

                      // && binds tighter than ||. A point without a start always counts as active;
                      // one that starts before the sample date counts if it has no end or ends
                      // after that date; one that starts on the sample date counts even with an
                      // earlier end.
                      val exist = listQualitoPoint.get.find(point =>
                        (point.start.forall(start => (start.isBefore(dtePrel)) && (point.end.isEmpty || point.end.get.isAfter(dtePrel)) || start.isEqual(dtePrel))))
                      if (exist.nonEmpty) {
                        // Le point existe ET est actif pour la date de prélèvement donnée
                        updatePoint(station.id, jobExecutionId, code, code2, dtePrel, f, myStation)
                        Some(station.code)
                      } else if (listQualitoPoint.get.head.x.isDefined && listQualitoPoint.get.head.y.isDefined) {
                        // Le point existe MAIS n'est pas actif pour la date de prélèvement donnée
                        //On test si les coordonnées sont différentes, si oui, on créé un nouveau point
                        val stationLocal = myStation.filter(s => s._1 == code.get && s._4 == code2.get).head
                        val scheme2X: Option[Double] = stationLocal._6
                        val scheme2Y: Option[Double] = stationLocal._7

                        val sameXY: Boolean = (listQualitoPoint.get.head.x == (scheme2X)
                          && listQualitoPoint.get.head.y == (scheme2Y))
                        if (!sameXY && listQualitoPoint.get.head.x.isDefined) {
                          inserPoint(station.id, jobExecutionId, code, code2, dtePrel, f, myStation)
                        } else {
                          JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "Update start date of point ", code.get, f)
                          updatePoint(station.id, jobExecutionId, code, code2, dtePrel, f, myStation)
                          qualitometerPointDao.updateDate(station.id, code2, Some(dtePrel))
                        }
                        Some(station.code)
                      } else {
                        JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "Update start date of point ", code.get, f)
                        updatePoint(station.id, jobExecutionId, code, code2, dtePrel, f, myStation)
                        qualitometerPointDao.updateDate(station.id, code2, Some(dtePrel))
                        Some(station.code)
                      }

                    } else {

                      //Point inconue
                      inserPoint(station.id, jobExecutionId, code, code2, dtePrel, f, myStation)
                      Some(station.code)
                    }
                  } else {
                    //Station aqua6bo
                    gestionStationAqua6bo(code2, code, jobExecutionId, name, dtePrel, noCreateStation, f, myStationNode)
                  }
                }
                // Unknown station: equal station and local codes, ignoring case, go to
                // gestionStationAqua6bo; otherwise a qualitometer is created under the station
                // code from the StationPrelevement node and a point is added on its id.
                case None =>
                  if (code.get.equalsIgnoreCase(code2.get)) {
                    gestionStationAqua6bo(code2, code, jobExecutionId, name, dtePrel, noCreateStation, f, myStationNode)
                  } else {
                    val cdcommune = Try((myStationNode \ "Commune" \ "CdCommune").text).toOption
                    val name: Option[String] = Try((myStationNode \ "LbStationPrelevement").text).toOption
                    // The station type comes from TypeStationPrelevement: CAP and MCA give "0",
                    // UDI "7", TTP "8", and anything else, including empty text, gives "1".
                    val typeStation: String = (myStationNode \ "TypeStationPrelevement").text match {
                      case "CAP" => "0"
                      case "UDI" => "7"
                      case "TTP" => "8"
                      case "MCA" => "0"
                      case _ => "1"
                    }
                    val qualito = fr.aquasys.daeau.quality.model.Qualitometer(0, code.get, name,
                      None, None, None, None, None, None, None, None,
                      cdcommune, None, None, None, None, None, Some(1), None, None, None, None, None, None, Some(typeStation),
                      None, None, None, None, None, None, None, None, None, None,
                      None, None, None, None, None, None, None, None, None, None,
                      None, None, None, None, None, jobExecutionId.map(_.toInt))
                    val resultat = brimeVelController.createOrUpdateQualitometer(qualito, jobExecutionId)

                    JobParametersUtil.jobLog(jobExecutionId, JobState.WARNING, "Station created with internal code : " + code.get, code.get, f)
                    if(resultat.isDefined){
                      inserPoint(resultat.get, jobExecutionId, code, code2, dtePrel, f, myStation)
                    }

                    // The station code is returned whether or not the creation gave an id; without
                    // an id no point is inserted.
                    code

                  }
              }
            } else if (code.get.equalsIgnoreCase(code2.get)) {
              gestionStationAqua6bo(code2, code, jobExecutionId, name, dtePrel, noCreateStation, f, myStationNode)
            } else {
              // An existing station is returned as its code and its points are left alone. A
              // missing one is an error when creation is off; otherwise it is created with a
              // point, using the same type mapping as the branch above.
              qualitometerDao.findStation(code.get, code.get) match {
              case Some(station) => code
              case None => {
                if (noCreateStation) {
                  JobParametersUtil.jobLog(jobExecutionId, JobState.ERROR, "Station and point must be created before : " + code.get, code.get, f)
                  None
                } else {
                  val cdcommune = Try((myStationNode \ "Commune" \ "CdCommune").text).toOption
                  val name: Option[String] = Try((myStationNode \ "LbStationPrelevement").text).toOption
                  val typeStation: String = (myStationNode \ "TypeStationPrelevement").text match {
                    case "CAP" => "0"
                    case "UDI" => "7"
                    case "TTP" => "8"
                    case "MCA" => "0"
                    case _ => "1"
                  }

                  val qualito = fr.aquasys.daeau.quality.model.Qualitometer(0, code.get, name,
                    None, None, None, None, None, None, None, None,
                    cdcommune, None, None, None, None, None, Some(1), None, None, None, None,
                    None, None, Some(typeStation),
                    None, None, None, None, None, None, None, None, None, None,
                    None, None, None, None, None, None, None, None, None, None,
                    None, None, None, None, None, jobExecutionId.map(_.toInt))
                  val resultat = brimeVelController.createOrUpdateQualitometer(qualito, jobExecutionId)

                  JobParametersUtil.jobLog(jobExecutionId, JobState.WARNING, "Station created with internal code : " + code.get, code.get, f)
                  if(resultat.isDefined){
                    inserPoint(resultat.get, jobExecutionId, code, code2, dtePrel, f, myStation)
                  }

                  code
                }
              }
            }
          }
          } else {
            // The local code exists but the station code is missing, so the sample cannot be
            // placed.
            JobParametersUtil.jobLog(jobExecutionId, JobState.ERROR, "Bad Format for file, <CdStationPrelevement> is mandatory : ", "", f)
            None
          }
        }
      }
    } else {
      //Pas de code local de point on cherche donc la stations sur le site principal en passant aussi le supportCode, puis si non existant le point de la station sur le site ainsi que le supportCode
      if (code.isDefined) {
        // With withPoint off, processFile passes the local code prefix as code and "031" as
        // support, so the points matched here are the ones carrying that support code.
        qualitometerDao.findStation(code.get, code.get) match {
          case Some(station) => {
            if (schemeAgencyID2 >= 1 && schemeAgencyID2 <= 5) {
              val listQualitoPoint = qualitometerPointDao.find(station.id, support)

              if (listQualitoPoint.isDefined && listQualitoPoint.get.size > 0) {

                val exist = listQualitoPoint.get.find(point =>
                  (point.start.forall(start => (start.isBefore(dtePrel)) && (point.end.isEmpty || point.end.get.isAfter(dtePrel)) || start.isEqual(dtePrel))))
                if (exist.nonEmpty) {
                  // Le point existe ET est actif pour la date de prélèvement donnée

                  val stationLocal = myStation.filter(s => s._4 == code.get).head
                  val scheme2Name: Option[String] = stationLocal._2
                  val scheme2X: Option[Double] = stationLocal._6
                  val scheme2Y: Option[Double] = stationLocal._7
                  val scheme2Proj: Option[Double] = stationLocal._8
                  qualitometerPointDao.update(station.id, support, Some("Eau"), scheme2X, scheme2Y, scheme2Proj)
                  Some(station.code)
                } else if (listQualitoPoint.get.head.x.isDefined && listQualitoPoint.get.head.y.isDefined) {
                  // Le point existe MAIS n'est pas actif pour la date de prélèvement donnée
                  //On test si les coordonnées sont différentes, si oui, on créé un nouveau point
                  val stationLocal = myStation.filter(s => s._4 == code.get).head
                  val scheme2X: Option[Double] = stationLocal._6
                  val scheme2Y: Option[Double] = stationLocal._7

                  val sameXY: Boolean = (listQualitoPoint.get.head.x == (scheme2X)
                    && listQualitoPoint.get.head.y == (scheme2Y))
                  if (!sameXY && listQualitoPoint.get.head.x.isDefined) {
                    val stationLocal = myStation.filter(s => s._4 == code.get).head
                    val scheme2Name: Option[String] = stationLocal._2
                    val scheme2X: Option[Double] = stationLocal._6
                    val scheme2Y: Option[Double] = stationLocal._7
                    val scheme2Proj: Option[Double] = stationLocal._8

                    val point = QualitometerPoint(station.id, None, None,
                      None, Some(dtePrel), None,scheme2Name, scheme2X, scheme2Y, support, Some("Eau"))
                    JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "Point is create : " + code.get, code.get, f)
                    qualitometerPointDao.insert(point, station.id)
                  } else {
                    JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "Update start date of point ", code.get, f)
                    val stationLocal = myStation.filter(s => s._4 == code.get).head
                    val scheme2Name: Option[String] = stationLocal._2
                    val scheme2X: Option[Double] = stationLocal._6
                    val scheme2Y: Option[Double] = stationLocal._7
                    val scheme2Proj: Option[Double] = stationLocal._8
                    qualitometerPointDao.update(station.id, support, Some("Eau"), scheme2X, scheme2Y, scheme2Proj)
                    qualitometerPointDao.updateDate(station.id, support, Some(dtePrel))
                  }
                  Some(station.code)
                } else {

                  JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "Update start date of point ", code.get, f)
                  val stationLocal = myStation.filter(s => s._4 == code.get).head
                  val scheme2Name: Option[String] = stationLocal._2
                  val scheme2X: Option[Double] = stationLocal._6
                  val scheme2Y: Option[Double] = stationLocal._7
                  val scheme2Proj: Option[Double] = stationLocal._8
                  qualitometerPointDao.update(station.id, support, Some("Eau"), scheme2X, scheme2Y, scheme2Proj)
                  qualitometerPointDao.updateDate(station.id, support, Some(dtePrel))

                  Some(station.code)
                }

              } else {

                //Point inconue
                val stationLocal = myStation.filter(s => s._4 == code.get).head
                val scheme2X: Option[Double] = stationLocal._6
                val scheme2Y: Option[Double] = stationLocal._7
                val scheme2Name: Option[String] = stationLocal._2
                val point = QualitometerPoint(station.id, None, None,
                  None, Some(dtePrel), None,scheme2Name, scheme2X, scheme2Y, support, Some("Eau"))
                JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "Point is create : " + code.get, code.get, f)
                qualitometerPointDao.insert(point, station.id)
                Some(station.code)

              }
            } else {
              //Station aqua6bo
              gestionStationAqua6bo(code, code, jobExecutionId, name, dtePrel, noCreateStation, f, myStationNode)
            }
          }
          // The station is created whatever noCreateStation says. The name is the local label
          // found by processFile, not LbStationPrelevement, and the type mapping is the same as
          // above.
          case None => {
            val cdcommune = Try((myStationNode \ "Commune" \ "CdCommune").text).toOption
            val typeStation: String = (myStationNode \ "TypeStationPrelevement").text match {
              case "CAP" => "0"
              case "UDI" => "7"
              case "TTP" => "8"
              case "MCA" => "0"
              case _ => "1"
            }
            val qualito = fr.aquasys.daeau.quality.model.Qualitometer(0, code.get, name,
              None, None, None, None, None, None, None, None,
              cdcommune, None, None, None, None, None, Some(1), None, None, None, None,
              None, None, Some(typeStation),
              None, None, None, None, None, None, None, None, None, None,
              None, None, None, None, None, None, None, None, None, None,
              None, None, None, None, None, jobExecutionId.map(_.toInt))

            val resultat = brimeVelController.createOrUpdateQualitometer(qualito, jobExecutionId)

            JobParametersUtil.jobLog(jobExecutionId, JobState.WARNING, "Station created with internal code : " + code.get, code.get, f)
            if(resultat.isDefined){

              // The new point has no coordinates, only the sample date, the support code and
              // "Eau".
              val point = QualitometerPoint(resultat.get, None, None,
                None, Some(dtePrel), None,None, None, None, support, Some("Eau"))
              JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "Point is create", code.get, f)
              qualitometerPointDao.insert(point, resultat.get)
            }
            // As above, the code is returned whether or not the insert produced an id.
            code
          }
        }
      } else {
        // Neither a local nor a station code is available, so the sample is rejected.
        JobParametersUtil.jobLog(jobExecutionId, JobState.ERROR, "Bad Format for file, <CdStationPrelevement> is mandatory : ", "", f)
        None
      }
    }
  }

  /**
   * Looks code2 up through aqua6boBrimeVelDao; with noCreateStation set, both outcomes log an
   * error and return None. When found, it is converted with toQualitometer, stored through
   * createOrUpdateQualitometer, and given a point with code2 and the local label. When not found,
   * a qualitometer is inserted directly under code from the StationPrelevement node, with a point
   * on it. Both creating paths return code2.
   */
  def gestionStationAqua6bo(code2: Option[String], code: Option[String], jobExecutionId: Option[Long],
                            name: Option[String], dtePrel: DateTime, noCreateStation: Boolean, f: String,
                            myStationNode: scala.xml.NodeSeq): Option[String] = {

    val station = aqua6boBrimeVelDao.getStation(code2.get, jobExecutionId)
    station match {
      case Some(s) => {
        if (noCreateStation) {
          JobParametersUtil.jobLog(jobExecutionId, JobState.ERROR, "Station not exist for code : " + code2.get, code2.get, f)
          None
        } else {
          JobParametersUtil.jobLog(jobExecutionId, JobState.WARNING, "Station created with internal code : " + code2.get, code.get, f)
          val qualito = s.toQualitometer(0, jobExecutionId, None, Some(1))
          val resultat = brimeVelController.createOrUpdateQualitometer(qualito, jobExecutionId)
          if(resultat.isDefined) {
            // With several LocalPrelevement blocks under the station, text joins all their labels
            // into one string.
            val name = Try((myStationNode \ "LocalPrelevement" \ "LbLocalPrelevement").text).toOption
            val point = QualitometerPoint(resultat.get, None, None,
              None, Some(dtePrel), None,None, None, None, code2, name)
            JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "Point is create", code2.get, f)
            qualitometerPointDao.insert(point, resultat.get)
          }
          code2
        }
      }
      case None => {
        if (noCreateStation) {
          JobParametersUtil.jobLog(jobExecutionId, JobState.ERROR, "Station not exist for code : " + code2.get, code2.get, f)
          None
        } else {
          JobParametersUtil.jobLog(jobExecutionId, JobState.WARNING, "No station found for code : " + code.get, code.get, f)
          val cdcommune = Try((myStationNode \ "Commune" \ "CdCommune").text).toOption
          val name: Option[String] = Try((myStationNode \ "LbStationPrelevement").text).toOption
          val typeStation: String = (myStationNode \ "TypeStationPrelevement").text match {
            case "CAP" => "0"
            case "UDI" => "7"
            case "TTP" => "8"
            case "MCA" => "0"
            case _ => "1"
          }
          // The station type uses the same mapping as in gestionStation, and the job execution id
          // is stored as an Int.
          val qualitometer: QualitometerWithLinks = QualitometerWithLinks(None, code, name,
            None, None, None, None, None, None, None, None,
            cdcommune, None, None, None, None, None, None, None, None, None, None,
            None, None, Some(typeStation),
            None, None, None, None, None, None, None, None, None, None,
            None, None, None, None, None, None, None, None, None, None,
            None, None, None, None, None, jobExecutionId.map(_.toInt))
          // The point is attached to the second element of the insert result; when the insert
          // gives None, get throws and processFile drops the sample.
          val resultat = qualitometerDao.insert(qualitometer)

          val name2 = Try((myStationNode \ "LocalPrelevement" \ "LbLocalPrelevement").text).toOption

          val point = QualitometerPoint(resultat.get._2, None, None,
            None, Some(dtePrel), None,None, None, None, code2, name2)
          qualitometerPointDao.insert(point, resultat.get._2)

          JobParametersUtil.jobLog(jobExecutionId, JobState.WARNING, "Station create for code : " + code.get, code.get, f)
          code2

        }
      }
    }

  }

  /**
   * Records the exception message as an error in the job log, with an empty second field.
   */
  override def handleError(e: Exception, jobExecutionId: Long): Unit = {
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
  }

  /**
   * Imports one file sent inside the message and returns a small JSON text. An invalid payload
   * returns {"error":400}; otherwise the file is imported without XSD validation, with points off,
   * no purge, creation allowed and no job id, using the message's campaign and station list.
   * {"success":200} is returned once processFile returns, and any exception reaches the caller.
   */
  def executeImportFichier(message: JsValue): String = {
    message
      .validate[AlnebexIntegrationParameter]
      .fold(
        err => {
          logUtil.error(s"Error validate Json to execute integration :\n${JsError.toJson(err).toString}")
          Json.obj("error" -> 400).toString()
        },
        read => {
          // Invalid Base64 throws IllegalArgumentException here, before any temporary file exists.
          val data: Array[Byte] = Base64.getDecoder.decode(read.fileContent)
          // The content is written to a new file in the default temporary directory, named
          // tmp_alnebex*.xml.
          val path: java.nio.file.Path = Files.write(Files.createTempFile("tmp_alnebex", ".xml"), data)
          try {
            val file: File = new File(path.toUri)
            // Parser without external entity resolution
            val parserFactory = javax.xml.parsers.SAXParserFactory.newInstance()
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            val xmlResult = XML.withSAXParser(parserFactory.newSAXParser()).loadFile(file)

            val stationIntegrationValue = false
            val dataIntegration = true
            val dataFullIntegration = false

            // After purge the arguments go by position: stationIntegrationValue, dataIntegration,
            // dataFullIntegration, a job id of None, then campaignId and stations, so every
            // job-log call gets None as its job id.
            processFile(withPoint = false, xmlResult = xmlResult, purge = false,
              stationIntegrationValue, dataIntegration, dataFullIntegration, None, read.campaignId, read.stations,
              noCreateStation = false, f= file.getName)
          } finally Files.delete(path)

          Json.obj("success" -> 200).toString()
        }
      )

  }
}
