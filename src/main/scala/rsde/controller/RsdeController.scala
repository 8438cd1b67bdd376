/*
 * Imports quality sample files in XML into the quality database. A run starts either from a queued
 * job message that names an upload directory, or from a message carrying one Base64-encoded file.
 * The job path unzips archives and lists and filters the files. It parses each file with a SAX
 * parser and hands the tree to processFile. processFile walks the OuvrageDepollution nodes and
 * then the SystemeCollecte nodes through processPartFile. For each sample, gestionStation first
 * makes sure the station and its point exist; then operations, environmental measures and analyses
 * are built and passed to the brimeVel controller for insertion. Errors are caught per file, per
 * sample and per analysis, so one bad record leaves the rest running.
 */
package rsde.controller

import java.io.File
import java.nio.file.Files
import java.util.Base64

import ades.dao.quality.{AnalysisDao, OperationDao, SampleDao}
import ades.dao.rpc.StationDao
import api.Model
import constant.{IntegrationType, JobState}
import fr.aquasys.daeau.job.model.JobParameters
import fr.aquasys.daeau.quality.domain.QualitometerWithLinks
import fr.aquasys.daeau.quality.itf.{QualitometerDao, QualitometerPointDao, QualitometerPointOperationsEnvDao}
import fr.aquasys.daeau.quality.model.{QualitometerPoint, QualitometerPointOperationsEnv}
import fr.aquasys.daeau.referentials.contributor.itf.ContributorsDao
import fr.aquasys.daeau.referentials.norsavoCode.dao.NorsavoCodeDao
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{JobLogUtil, JobUtil}
import javax.inject.{Inject, Singleton}
import javax.xml.parsers.SAXParserFactory
import model.ImportQualityDefaultValue
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import play.api.libs.json.{JsError, JsValue, Json}
import play.api.libs.ws.WSClient
import rsde.model.{RsdeIntegrationParameter, RsdeParameters}
import brimeVel.controller.BrimeVelController
import brimeVel.dao.Aqua6boBrimeVelDao
import brimeVel.domain.input.{BrimeVelAnalysisInput, BrimeVelOperationInput}
import util.qualito.ContributorUtil
import util.{DateUtil, JobParametersUtil, ZipUtil}

import scala.util.{Failure, Try}

/**
 * Rsde integration by file is xml source type
 */
@Singleton
class RsdeController @Inject()()(implicit ws: WSClient, qualitometerDao: QualitometerDao,
                                brimeVelController: BrimeVelController,
                                stationDao: StationDao,
                                contributorDao: ContributorsDao,
                                operationDao: OperationDao,
                                aqua6boBrimeVelDao: Aqua6boBrimeVelDao,
                                qualitometerPointDao: QualitometerPointDao,
                                sampleDao: SampleDao,
                                analysisDao: AnalysisDao,
                                norsavoCodeDao: NorsavoCodeDao,
                                qualitoPointOperationsEnvDao: QualitometerPointOperationsEnvDao,
                                logUtil : LogUtil,
                                JobLogUtil: JobLogUtil) extends Model {


  /**
   * The routing key this consumer answers to. execute only acts on this same key, so any other key
   * that reaches it is logged at info level and dropped.
   */
  override def getRoutingKey(): String = IntegrationEngineRouting.INTEGRATION_FICHIER_RSDE

  private val dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss")

  /**
   * The wildcard String case catches every other routing key, so a stray message is logged instead
   * of raising a MatchError.
   */
  override def execute(routingKey: String, message: JsValue): Unit = {
    routingKey match {
      case IntegrationEngineRouting.INTEGRATION_FICHIER_RSDE =>
        executeJobImportFichier(message)

      case _: String =>
        logUtil.info("Bad routing key => "+ routingKey)
    }
  }

  /**
   * Records the exception message as an ERROR entry for the given job execution, so the failure
   * appears in that job's log.
   */
  override def handleError(e: Exception, jobExecutionId: Long): Unit = {
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
  }

  // XML parser with external entities and external DTD loading disabled
  private def loadXml(file: File): scala.xml.Elem = {
    val factory = SAXParserFactory.newInstance()
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    // Parses the whole file into an in-memory tree. Malformed XML throws here, and the per-file
    // Try in executeJobImportFichier turns that into a "possible corrupted file" ERROR entry.
    scala.xml.XML.withSAXParser(factory.newSAXParser()).loadFile(file)
  }

  // Checks that a job directory stays within the upload directory, when one is configured
  private def isInsideBaseDir(baseDir: String, path: String): Boolean =
    // An empty baseDir accepts any path. Otherwise both sides are made canonical, which resolves
    // ".." segments and symlinks before comparing: with baseDir "/up", the path "/up/../etc"
    // becomes "/etc" and is rejected. Path.startsWith compares whole name elements, so "/up2/x"
    // does not count as inside "/up".
    baseDir.isEmpty || new File(path).getCanonicalFile.toPath.startsWith(new File(baseDir).getCanonicalFile.toPath)

  /**
   * Execute rsde job import file
   *
   * @param message contain subDirectory, filter, rename option and path
   */
  def executeJobImportFichier(message: JsValue): Unit = {
    // JSON that doesn't validate is only logged, because without valid parameters there is no job
    // execution id to write a job log entry against.
    message.validate[JobParameters].fold(
      error => {
        logUtil.error("Error validate Json to execute integration :\n" + JsError.toJson(error).toString)
      },
      jobParameters => {

        val jobExecutionId: Long = jobParameters.jobExecutionId
        val user :String = jobParameters.user.get
        // If UPLOAD_DIRECTORY is unset, baseDir is the empty string, which turns off the
        // containment check in isInsideBaseDir.
        val baseDir :String = sys.env.getOrElse("UPLOAD_DIRECTORY", "")
        // The job path is appended by plain string concatenation, so it must start with a
        // separator, or the base must end with one: base "/up" and path "/job1" give "/up/job1".
        val directory :String = baseDir + jobParameters.path.getOrElse("")
        // Archives in the directory are unzipped before any listing. A false result from ZipUtil,
        // or a directory outside the base, stops the whole job with nothing imported.
        val zipProcess : Boolean = if (isInsideBaseDir(baseDir, directory)) {
          ZipUtil.unzipFiles(directory)(JobLogUtil, jobExecutionId)
        } else {
          logUtil.error("Directory outside of upload directory : " + directory)
          JobLogUtil.log(jobExecutionId, JobState.ERROR, "Directory outside of upload directory : " + directory, "")
          false
        }

        if(zipProcess) {

          // The foreach below runs one pass per parameter set returned here, each with its own
          // subdirectory, filter, rename, purge and campaign settings.
          val parameters = JobUtil.getParameters[RsdeParameters](jobParameters, jobExecutionId, JobLogUtil)
          val stationIntegrationValue = JobParametersUtil.hasDataType(jobParameters, IntegrationType.STATION_INTEGRATION)
          // Data integration is always on in this path. dataFullIntegration also picks the type
          // used for environmental measure inserts and the full flag given to the aqua6bo insert.
          val dataIntegration = true
          val dataFullIntegration = JobParametersUtil.hasDataType(jobParameters, IntegrationType.DATA_FULL_INTEGRATION)

          parameters.foreach(param => {
            val subDir = param.directory.getOrElse("")
            val rename = param.rename.getOrElse(false)
            // histoPurge defaults to false. When true, it is handed to processFile for every file,
            // and only that file's OuvrageDepollution pass uses it.
            val purge = param.histoPurge.getOrElse(false)
            val campaignId = param.campaignId
            // Default name pattern when the parameters give none; the matching rules follow the
            // split below.
            val filter = param.filter.getOrElse("FctAssain*.xml")
            // A subdirectory outside the base yields null. listFiles also returns null when the
            // path doesn't exist or isn't a directory, and both null cases are counted as zero
            // files below.
            val testFiles = if (isInsideBaseDir(baseDir, directory + subDir)) {
              new java.io.File(directory + subDir).listFiles()
            } else {
              logUtil.error("Directory outside of upload directory : " + directory + subDir)
              JobLogUtil.log(jobExecutionId, JobState.ERROR, "Directory outside of upload directory : " + directory + subDir, "")
              null
            }
            if(testFiles != null)
              logUtil.debug("nombre de fichier rsde à traiter avant le filtre : "+ testFiles.length  + " dans le dossier " + directory+subDir)
            else
              logUtil.debug("nombre de fichier rsde à traiter avant le filtre : 0"  + " dans le dossier " + directory+subDir)
            // Limit -1 keeps trailing empty strings. "FctAssain*.xml" splits into ["FctAssain",
            // ".xml"], and "FctAssain*" into ["FctAssain", ""], so any suffix matches. A filter
            // with no star gives one element and needs an exact name match.
            val splitted = filter.split("\\*", -1).toSeq

            val starts: String = if(splitted.nonEmpty) splitted.head else filter
            // Only the first two pieces are used, as prefix and suffix.
            val ends: String = if(splitted.length > 1) splitted(1) else ""

            // Option turns a null array into an empty one. With the default filter,
            // "FctAssain_01.xml" passes, but a renamed "FctAssain_01.xml.<stamp>.DONE" does not,
            // because it no longer ends with ".xml".
            val filesToProcess = Option(testFiles).getOrElse(Array.empty[File]).filter(f =>
              if(splitted.length == 1)
                f.getName == filter
              else
                f.getName.startsWith(starts) && f.getName.endsWith(ends)
            )

            logUtil.debug("nombre de fichier rsde à traiter après le filtre : "+ filesToProcess.length + " dans le dossier " + directory+subDir)



            // When nothing matches, only a WARNING is written and this parameter set ends.
            if (filesToProcess.length > 0) {

              filesToProcess.foreach(f => {
                // All work for one file runs inside this Try. A parse or processing failure skips
                // that file's remaining steps, so it is neither marked processed nor renamed, and
                // the loop goes on to the next file.
                val t = Try {
                  logUtil.debug("traitement du fichier " + f)
                  JobLogUtil.log(jobExecutionId, JobState.INFO, "Threatment of  file " + f, " ")

                  val xmlResult = loadXml(f)
                  // The job execution id and the file name are passed down so every job log entry
                  // for this file carries them. Default values are built from this parameter set.
                  processFile(xmlResult, purge, stationIntegrationValue, dataIntegration, dataFullIntegration, Some(jobParameters.jobExecutionId), campaignId, Some(ImportQualityDefaultValue.parseFromRsdeParameters(param)), f.getName)
                  // The file is marked processed only after processFile returns without throwing.
                  JobLogUtil.setFileProcessed(f.getName, jobExecutionId)
                  if (rename) {
                    val now = new DateTime()
                    // The renamed file gets "." plus a 14-digit yyyyMMddHHmmss stamp and ".DONE"
                    // appended to its full path. A failed rename is only a WARNING; the file stays
                    // marked processed.
                    if(!f.renameTo(new File(f.getAbsolutePath + "." + now.toString("yyyyMMddHHmmss") + ".DONE"))) {
                      logUtil.error("Error to rename file " + f)
                      JobLogUtil.log(jobExecutionId, JobState.WARNING, "Error to rename file " + f, " ")
                    }
                  }

                }

                // A failure is printed with its stack trace and logged as an ERROR naming the
                // file. Success needs no further step.
                t match {
                  case Failure(error) => {
                    logUtil.printError(error)
                    JobLogUtil.log(jobExecutionId, JobState.ERROR, "Can't read file data, possible corrupted file : " + f.getName, "")
                  }
                  case _ =>
                }
              })

            } else {
              // This branch also covers a missing or rejected directory, since both reach the
              // filter as an empty array.
              logUtil.info("No files to process (due to filter or files found on job logs) " + directory + subDir)

              JobParametersUtil.jobLog(Some(jobExecutionId), JobState.WARNING, "No files to process (due to filter or files found on job logs) " + directory + subDir,"", "")(JobLogUtil)
            }
          })
        }
      })
  }

  /**
   * Runs two passes over the same parsed tree: OuvrageDepollution nodes with the requested purge
   * flag, then SystemeCollecte nodes with purge forced off, so a purge can only happen in the
   * first pass. An END_DATA entry tagged with the file name then closes the file in the job log.
   */
  def processFile( xmlResult: scala.xml.Elem, purge: Boolean,  stationIntegrationValue: Boolean, dataIntegration: Boolean, dataFullIntegration: Boolean, jobExecutionId: Option[Long], campaignId: Option[Double], defaultValueOption :Option[ImportQualityDefaultValue] = None, name: String): Unit = {
    processPartFile( xmlResult,"OuvrageDepollution", purge, stationIntegrationValue, dataIntegration, dataFullIntegration, jobExecutionId, campaignId, defaultValueOption, name )
    processPartFile( xmlResult,"SystemeCollecte", false, stationIntegrationValue, dataIntegration, dataFullIntegration, jobExecutionId, campaignId, defaultValueOption, name )
    JobParametersUtil.jobLog(jobExecutionId, JobState.END_DATA, "END", "", name)(JobLogUtil)
  }

  /**
   * For each nodeName element anywhere in the tree, walks its PointMesure children and then their
   * Prlvt children. Each Prlvt is one sample and runs inside its own try, so a failing sample does
   * not stop the others. Per sample, the order is: ensure the station through gestionStation,
   * resolve the station id, purge if asked, pull remote operations since the last stored one, then
   * build and insert the sample's own operation with its environmental measures and analyses.
   */
  def processPartFile( xmlResult: scala.xml.Elem, nodeName :String , purge: Boolean, stationIntegrationValue: Boolean, dataIntegration: Boolean, dataFullIntegration: Boolean, jobExecutionId: Option[Long], campaignId: Option[Double], defaultValueOption :Option[ImportQualityDefaultValue] = None, name: String): Unit = {
    // With no defaults given, all seven fields start as None. The result of
    // ContributorUtil.getDefaultValue then supplies the producer, sampler, lab, fraction,
    // qualification and status fallbacks used below.
    val oldDefaultValue = defaultValueOption.getOrElse(ImportQualityDefaultValue(None,None,None,None,None,None,None))
    val defaultValue = ContributorUtil.getDefaultValue(oldDefaultValue)(logUtil,contributorDao)
    // A local mutable copy, set to false after the first purge, so each call purges at most one
    // station.
    var myPurge = purge

    // The deep search finds nodeName elements at any depth, not only direct children of the root.
    val noeudatraiter = xmlResult \\ nodeName

    noeudatraiter foreach { channelNode =>
      // Single backslash: only direct children named "Cd" plus nodeName, such as
      // "CdOuvrageDepollution".
      val schemeID = channelNode \ ("Cd" + nodeName)
      val nameStation = channelNode \ ("Nom" + nodeName)
      // Searched at any depth under the node. If several are found, the first is used later; if
      // none is found, a single space is passed as the commune.
      val commune = channelNode \\ "CdCommune"
      // A fixed agency id, converted to the Int 0 when passed to gestionStation.
      val schemeAgencyID = "0"

      // The producer comes from Destinataire/CdIntervenant anywhere in the document, so it is the
      // same for every node and sample. Empty text falls back to the default producer as a string,
      // or None.
      val producerCode = if ((xmlResult \\ "Destinataire" \ "CdIntervenant").text.isEmpty) defaultValue.producer.map(_.toString) else Option((xmlResult \\ "Destinataire" \ "CdIntervenant").text)

      val samples = channelNode \ "PointMesure"
      samples.foreach(channelPointMesureNode => {
        val samplesbis = channelPointMesureNode \ "Prlvt"
        samplesbis.foreach(channelPrelevementNode => {
          try {

            // A missing Cd<node> element makes head throw. The catch at the end of this sample
            // logs the error and skips only this sample.
            val station = schemeID.head.text
            // Keeps the text before the first "/": "ABC123/2" gives "ABC123", and a code without a
            // slash is kept whole.
            val bss = station.split("/").head
            // NodeSeq.text joins the text of every match, so several LocGlobalePointMesure
            // elements would be concatenated. The result is both the lookup key and the inseeCode
            // of any new point.
            val point = channelPointMesureNode \\ "LocGlobalePointMesure" text
            val namePoint = channelPointMesureNode \\ "LbPointMesure" text

            // DatePrlvt is parsed with DateUtil.dateFormater. An empty or unparsable date throws,
            // and the outermost catch drops the sample.
            val dtePrel = DateUtil.dateFormater.parseDateTime((channelPrelevementNode \\ "DatePrlvt").text)

            // Gestion de la station
            gestionStation(stationIntegrationValue, Some(bss), jobExecutionId, schemeAgencyID.toInt, dtePrel,point, namePoint, nameStation.head.text, "8", (if(commune.text.isEmpty)" " else commune.head.text), name) match {
              // gestionStation returns the code it was given whenever that code is defined, so
              // codebss equals bss here. None leads to the "Station not found" warning.
              case Some(codebss) => {
                // Traitement des données
                if(dataIntegration || dataFullIntegration) {

                  // Looks the station up by code first, then by internal reference. If neither
                  // finds it, an END_DATA entry is logged and the id is None.
                  val stationId = qualitometerDao.get(codebss) match {
                    case Some(station) => Some(station.id)
                    case _ => {
                      qualitometerDao.getInternalReferenceByCode(codebss) match {
                        case Some(station) => Some(station.id)
                        case _ =>
                          JobParametersUtil.jobLog(jobExecutionId, JobState.END_DATA, " Station not found for codebss "+codebss, "", name)(JobLogUtil)
                          None
                      }
                    }
                  }

                  // An undefined id also gets a WARNING in the else branch, so a missing station
                  // produces two log entries.
                  if(stationId.isDefined) {
                    // The purge runs before any insert for this station. Because myPurge is reset,
                    // later stations in the same call are not purged.
                    if (myPurge) {
                      JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "Purge all data for qualitometer : " + codebss, codebss, name)(JobLogUtil)
                      operationDao.purgeAll(bss, stationId.get)
                      myPurge = false
                    }

                    // The start of the last stored operation becomes the lower bound for the
                    // aqua6bo fetch; with no operation, None is passed.
                    val lastOperation = operationDao.getLastOperation(codebss)
                    val beginDate = lastOperation match {
                      case Some(lastOperation) => Some(lastOperation.start)
                      case None => None
                    }

                    // Insert operations / samples / analyzes with LQ
                    aqua6boBrimeVelDao.getOperationAnalysis(codebss, beginDate, jobExecutionId, None) match {
                      // A non-empty list is counted for the log and inserted. An empty list gives
                      // an INFO entry and None gives a WARNING. None of these outcomes stops the
                      // sample's own import below.
                      case Some(values) => {
                        if (values.nonEmpty) {

                          // An operation without analyses counts as zero: two operations holding 3
                          // analyses and none log "2 operations, 3 analysis found."
                          val analysis = values.flatMap(o => {
                            o.analysis.getOrElse(Seq())
                          }).length
                          JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "End call Aqua6BO, " + values.length + " operations, " + analysis + " analysis found.", codebss , name)(JobLogUtil)


                          brimeVelController.insertBrimeVel(values, bss, stationId.get, jobExecutionId, dataFullIntegration)

                        } else {
                          JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "No data found for surface qualitometer for code : " + codebss, codebss , name)(JobLogUtil)
                        }
                      }
                      case _ => {
                        JobParametersUtil.jobLog(jobExecutionId, JobState.WARNING, "Error on data recuperation for surface qualitometer for code : " + codebss, codebss , name)(JobLogUtil)
                      }
                    }

                    logUtil.info(s"Integrate ${(channelPrelevementNode).length} samples for station $codebss")

                    // Failures while building or inserting this sample are caught below. They are
                    // logged as an ERROR, followed by an END entry for the station.
                    try {

                      // CdSupport is converted with toInt for each analysis and for the operation.
                      // Empty or non-numeric text therefore skips every analysis with a
                      // NumberFormatException, then fails the operation build, which drops the
                      // sample.
                      val supportXml =(channelPrelevementNode \\ "Support" \ "CdSupport").text


                      // Without HeurePrlvt, only the date is parsed. With it, the date and hour
                      // are joined by a space and parsed with DateUtil.lorvonorDatehourFormater.
                      // opDate dates the operation and drives point matching below.
                      val opDate = if ((channelPrelevementNode \\ "HeurePrlvt").text.isEmpty) DateUtil.dateFormater.parseDateTime((channelPrelevementNode \\ "DatePrlvt").text)
                      else DateUtil.lorvonorDatehourFormater.parseDateTime((channelPrelevementNode \\ "DatePrlvt").text + " " + (channelPrelevementNode \\ "HeurePrlvt").text)

                      // The sampler comes from Preleveur/CdIntervenant, or else the default
                      // sampler as a string.
                      val samplerCode = if ((channelPrelevementNode \\ "Preleveur" \ "CdIntervenant").text.isEmpty) defaultValue.sampler.map(_.toString)
                      else Option((channelPrelevementNode \\ "Preleveur" \ "CdIntervenant").text)

                      val listMesureEnvironnementale = (channelPrelevementNode \\ "MesureEnvironnementale").flatMap(mesureEnvironnementale => {
                        val parameterCode = (mesureEnvironnementale \\ "Parametre" \ "CdParametre").text
                        val measureDate = if ((mesureEnvironnementale \\ "DateParEnv").text.isEmpty) None else Some(DateUtil.dateFormater.parseDateTime((mesureEnvironnementale \ "DateParEnv").text))
                        val unitCode = (mesureEnvironnementale \\ "UniteReference" \ "CdUniteReference").text

                        Some(QualitometerPointOperationsEnv(
                          qualitometerId = stationId.get,
                          date = measureDate,
                          norsavoUnitCode = Some(unitCode),
                          norsavoEnvironmentalCode = Some(parameterCode.toDouble)
                        ))
                      })



                      // gestion du point

                      val option = qualitometerPointDao.find(stationId.get,Some(point))

                      // An undefined result means no point exists for this station and code, so
                      // the else branch inserts one starting at opDate.
                      val pointId = if(option.isDefined) {
                        // A point matches if it started before opDate and is still open or ends
                        // after it, or if it started exactly at opDate. A point without a start
                        // always matches. Example: start on day 10, end on day 20, opDate on day
                        // 15 matches; opDate on day 25 does not.
                        val exist = option.get.find(p => { if(p.start.isDefined) (p.start.get.isBefore(opDate) && (p.end.isEmpty || p.end.get.isAfter(opDate))) || p.start.get.isEqual(opDate) else true })

                        // For an Option, size > 0 means defined. codepoint is itself an Option, so
                        // every branch yields an Option for pointId.
                        if( exist.size > 0) {
                          exist.get.codepoint
                        }
                        else {
                          // Reached only when every point has a start, because a startless point
                          // would have matched above, so start.get holds here. The first point
                          // starting after opDate has its start moved back to opDate through
                          // updateDate, keyed by its typ.
                          val exist = option.get.find(p => { p.start.get.isAfter(opDate)})
                          if( exist.size > 0) {
                            qualitometerPointDao.updateDate(stationId.get,exist.get.typ,Some(opDate))
                            exist.get.codepoint
                          }
                          else {
                            // Création du point
                            val pointToInsert = QualitometerPoint(
                              qualitometerId = stationId.get,
                              start = Some(opDate),
                              inseeCode = Some(point),
                              name = Some(namePoint)

                            )
                            // The insert returns an Option. None leaves pointId empty, and the
                            // operation is then inserted without pointsId.
                            val pointInserted = qualitometerPointDao.insert(pointToInsert, stationId.get)
                            JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "Point is create", codebss , name)(JobLogUtil)

                            if (pointInserted.isDefined ) {
                              pointInserted.get.codepoint
                            } else None
                          }
                        }

                      } else {
                        // Création du point
                        val pointToInsert = QualitometerPoint(
                          qualitometerId = stationId.get,
                          start = Some(opDate),
                          inseeCode = Some(point),
                          name = Some(namePoint)
                        )
                        val pointInserted = qualitometerPointDao.insert(pointToInsert, stationId.get)
                        JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "Point is create", codebss , name)(JobLogUtil)

                        if (pointInserted.isDefined ) {
                          pointInserted.get.codepoint
                        } else None

                      }

                      // Each Analyse yields at most one BrimeVelAnalysisInput. Any failure gives
                      // None, so that analysis is skipped and the rest still go through.
                      val listanalyse  = (channelPrelevementNode \\ "Analyse").flatMap(monanalyse => {

                        try {
                          // Single backslash here: fields are read only from direct children of
                          // Analyse.
                          val parameterCode = (monanalyse \ "Parametre" \ "CdParametre").text
                          val measureDate = if ((monanalyse \ "DateAnalyse").text.isEmpty) None else Some(DateUtil.dateFormater.parseDateTime((monanalyse \ "DateAnalyse").text))
                          val measure = if ((monanalyse \ "RsAnalyse").text.equalsIgnoreCase("n interprétable")) None else Some((monanalyse \ "RsAnalyse").text.toDouble)
                          // An empty fraction falls back to the default fraction; any other value
                          // must parse as an integer.
                          val fractionCode = if ((monanalyse \ "FractionAnalysee" \ "CdFractionAnalysee").text.isEmpty) defaultValue.fraction else Option((monanalyse \ "FractionAnalysee" \ "CdFractionAnalysee").text.toInt)
                          val methodCode = if ((monanalyse \ "MethodeAna" \ "CdMethode").text.isEmpty) None else Option((monanalyse \ "MethodeAna" \ "CdMethode").text.toInt)
                          // The laboratory is looked up in order: the analysis's own Laboratoire,
                          // then the sample's Echantillon/Laboratoire, then the default lab as a
                          // string.
                          val laboratoryCode = if ((monanalyse \ "Laboratoire" \ "CdIntervenant").text.isEmpty)
                            if((channelPrelevementNode \ "Echantillon" \ "Laboratoire" \ "CdIntervenant").text.isEmpty)
                              defaultValue.labo.map(_.toString)
                            else Option((channelPrelevementNode \ "Echantillon" \ "Laboratoire" \ "CdIntervenant").text)
                          else Option((monanalyse \ "Laboratoire" \ "CdIntervenant").text)
                          val unitCode = (monanalyse \ "UniteMesure" \ "CdUniteMesure").text
                          val parameterCategoryCode = Option((monanalyse \ "Parametre" \ "NomParametre").text)
                          val fractionName = None
                          val methodName = None
                          val unitSymbol = None
                          val extractionMethodCode = None
                          val extractionMethodName = None
                          // The limits are parsed as Double when present, so "0.05" gives
                          // Some(0.05); empty text gives None.
                          val quantificationLimit = if ((monanalyse \ "LQAna").text.isEmpty) None else Option((monanalyse \ "LQAna").text.toDouble)
                          val detectLimit = if ((monanalyse \ "LDAna").text.isEmpty) None else Option((monanalyse \ "LDAna").text.toDouble)
                          val satLimit = if ((monanalyse \ "LSAna").text.isEmpty) None else Option((monanalyse \ "LSAna").text.toDouble)
                          // The accreditation, in-situ and remark codes must parse as integers
                          // when present, or the analysis is skipped.
                          val accreditationCode = if ((monanalyse \ "AccreAna").text.isEmpty) None else Option((monanalyse \ "AccreAna").text.toInt)
                          val location = if ((monanalyse \ "InSituAnalyse").text.isEmpty) None else Option((monanalyse \ "InSituAnalyse").text.toInt)
                          val remark = if ((monanalyse \ "CdRemAnalyse").text.isEmpty) None else Option((monanalyse \ "CdRemAnalyse").text.toInt)
                          // An empty qualification falls back to the default qualification.
                          val qualificationCode = if ((monanalyse \ "QualRsAnalyse").text.isEmpty) defaultValue.qualification else Option((monanalyse \ "QualRsAnalyse").text.toInt)
                            // When a status is given but has no Norsavo code, the result is None,
                            // not the default status.
                            val statusCode = if ((monanalyse \ "StatutRsAnalyse").text.isEmpty) defaultValue.status else {
                              val sandrecode = norsavoCodeDao.findByCodeReferencial((monanalyse \ "StatutRsAnalyse").text)
                              if (sandrecode.isDefined)
                                sandrecode.get.code
                              else None
                            }

                          val laboratoryRef = None

                          // The station fields stay None because the station id and code are
                          // passed to insertBrimeVel separately. An empty unit code becomes None.
                          val analys = BrimeVelAnalysisInput (
                            parameterCode = parameterCode,
                            measureDate = measureDate,
                            measure = measure ,
                            stationCode = None,
                            stationName = None ,
                            supportCode = Some(supportXml.toInt) ,
                            fractionCode = fractionCode,
                            methodCode =  methodCode,
                            extractionMethodCode = extractionMethodCode,
                            accreditationCode =  accreditationCode,
                            parameterName = None,
                            sampleDate = None ,
                            unitCode = if(unitCode != null && unitCode.length>0)Some(unitCode) else  None,
                            unitSymbol =  unitSymbol,
                            remarkCode = remark,
                            insituCode  =  location,
                            difficultyCode = None,
                            detectionLimit =  detectLimit,
                            quantificationLimit =  quantificationLimit,
                            saturationLimit =  satLimit,
                            agrement = None,
                            statusCode = statusCode,
                            qualificationName = None ,
                            analysisComment = None ,
                            resultComment = None ,
                            networkCode = None ,
                            networkName = None ,
                            producerCode = producerCode,
                            producerName = None,
                            samplerCode = samplerCode,
                            samplerName = None,
                            laboratoryCode =  laboratoryCode,
                            laboratoryName = None,
                            qualificationCode = qualificationCode,
                            continuity = None,
                            jobexecutionid = jobExecutionId,
                            laboratoryRef = laboratoryRef
                          )
                          Some(analys)

                        } catch {
                          // NumberFormatException must stay before Exception, being its subclass.
                          // Other failures, such as an unparsable date, are logged too.
                          case c: NumberFormatException => {
                            JobParametersUtil.jobLog(jobExecutionId, JobState.WARNING, "NumberFormatException " + c.getMessage, codebss , name)(JobLogUtil)
                            None
                          }
                          case e: Exception => {
                            JobParametersUtil.jobLog(jobExecutionId, JobState.WARNING, "Analysis not imported : " + e.getMessage, codebss , name)(JobLogUtil)
                            None
                          }
                          // A throwable that is not an Exception also skips the analysis, but
                          // writes no log entry.
                          case t: Throwable => {
                            None
                          }

                        }

                      })

                      // One operation per sample, dated opDate, carrying every analysis that
                      // parsed. supportXml.toInt throws here for an empty support, which sends the
                      // sample to the inner catch.
                      val operation = BrimeVelOperationInput (
                        dateOperation = opDate,
                        stationCode = None ,
                        stationName = None ,
                        xCoordinate = None ,
                        yCoordinate = None ,
                        xSampleCoordinate = None,
                        ySampleCoordinate = None,
                        projectionCode = None,
                        supportCode = Some(supportXml.toInt),
                        methodCode = None,
                        endDate = None ,
                        verticalAreaProspectedCode = None ,
                        depth = None ,
                        difficultyCode = None ,
                        accreditationCode = None ,
                        agreement = None ,
                        finalityCode = None,
                        comment = None,
                        networkCode = None,
                        networkName = None,
                        producerCode = producerCode,
                        producerName = None,
                        samplerCode = samplerCode,
                        samplerName = None,
                        campaignId = campaignId,
                        analysis = Some(listanalyse)
                      )
                      JobParametersUtil.jobLog(jobExecutionId, JobState.INFO,  nodeName+" : Begin enreg data", codebss, name)(JobLogUtil)

                      // An insert failure is logged as an ERROR. The END log below is still written.
                      try {

                        // Type 1 for full integration, otherwise 0; it is passed with each
                        // environmental measure insert.
                        val typ = if (dataFullIntegration) 1 else 0
                        JobParametersUtil.jobLog(jobExecutionId, JobState.INFO,  nodeName+" : Insert "+ listMesureEnvironnementale.size +" MesureEnvironnementale ", codebss, name)(JobLogUtil)
                        // map is used only for the side effect of each insert.
                        listMesureEnvironnementale.map(measureEnv => {
                          qualitoPointOperationsEnvDao.insert(measureEnv,typ)
                        })

                        JobParametersUtil.jobLog(jobExecutionId, JobState.INFO,  nodeName+" : Begin enreg analyse", codebss, name)(JobLogUtil)
                        // Unlike the aqua6bo insert above, the fifth argument here is false rather
                        // than dataFullIntegration. The operation is linked to the resolved point
                        // when one was found.
                        brimeVelController.insertBrimeVel(Seq(operation), codebss, stationId.get, jobExecutionId, false, false, pointsId = if(pointId.isDefined)Some(Seq(pointId.get)) else None)

                      } catch {
                        case e: Exception => {
                          logUtil.printError(e)
                          JobParametersUtil.jobLog(jobExecutionId, JobState.ERROR, nodeName + " : data not imported : " + e.getMessage, codebss, name)(JobLogUtil)
                        }
                      }

                      // Written after the insert attempt, whether that attempt succeeded or not.
                      JobParametersUtil.jobLog(jobExecutionId, JobState.INFO,  nodeName+" : END for station "+codebss, codebss, name)(JobLogUtil)

                    } catch {
                      case e: Exception => {
                        logUtil.error(e.getMessage)
                        logUtil.printError(e)
                        // A sample that fails is logged as an ERROR, then still closed with an
                        // INFO "END" entry.
                        JobParametersUtil.jobLog(jobExecutionId, JobState.ERROR, "Sample not imported : " + e.getMessage, codebss, name)(JobLogUtil)
                        JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "END for station "+codebss, codebss, name)(JobLogUtil)
                      }

                    }

                  } else {
                    JobParametersUtil.jobLog(jobExecutionId, JobState.WARNING, " Station not found for codebss "+codebss, "", name)(JobLogUtil)
                  }

                }
              }
              case _ =>  {
                JobParametersUtil.jobLog(jobExecutionId, JobState.WARNING, "Station not found ", "", name)(JobLogUtil)
              }
            }
          } catch {
            // The outermost catch covers a missing Cd element, a bad DatePrlvt, and failures in
            // gestionStation or the lookups. It logs with an empty station code and moves on to
            // the next sample.
            case e: Exception => {
              logUtil.printError(e)
              JobParametersUtil.jobLog(jobExecutionId, JobState.ERROR, "Sample not imported : " + e.getMessage, "", name)(JobLogUtil)
            }
          }
        }
        )
      }
      )
    }
  }

  /**
   * Makes sure a station and a point exist for the code, and returns the code unchanged whenever
   * it is defined; None comes back only after an ERROR when the code is missing. There are three
   * paths: the station is found locally; it is found through aqua6boBrimeVelDao and created with
   * createOrUpdateQualitometer; or a local station is inserted from the file's name, commune and
   * type. Each path then runs the same point matching as processPartFile, with dtePrel as the
   * reference date.
   */
  def gestionStation(integration: Boolean = true, code: Option[String], jobExecutionId: Option[Long], schemeAgencyID: Int, dtePrel: DateTime, point: String, namePoint: String, nameStation: String, typeStation: String, commune: String, name: String): Option[String] = {
    if (code.isDefined) {
      qualitometerDao.get(code.get) match {

        case Some(station) => {
            // Same matching rules as in processPartFile, with the sample date dtePrel in place of
            // opDate.
            val option = qualitometerPointDao.find(station.id,Some(point))

            val pointId = if(option.isDefined) {
              val exist = option.get.find(p => { if(p.start.isDefined) (p.start.get.isBefore(dtePrel) && (p.end.isEmpty || p.end.get.isAfter(dtePrel))) || p.start.get.isEqual(dtePrel) else true })

              if( exist.size > 0) {
                exist.get.codepoint
              }
              else {
                // Startless points always match in the first search, so every point checked here
                // has a start.
                val exist = option.get.find(p => { p.start.get.isAfter(dtePrel)})
                if( exist.size > 0) {
                  qualitometerPointDao.updateDate(station.id,exist.get.typ,Some(dtePrel))
                  exist.get.codepoint
                }
                else {
                  // Création du point
                  val pointToInsert = QualitometerPoint(
                    qualitometerId = station.id,
                    start = Some(dtePrel),
                    inseeCode = Some(point),
                    name = Some(namePoint)

                  )
                  val pointInserted = qualitometerPointDao.insert(pointToInsert, station.id)
                  JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "Point is create", code.get , name)(JobLogUtil)

                  if (pointInserted.isDefined ) {
                    pointInserted.get.codepoint
                  } else None
                }
              }

            } else {
              // Création du point
              val pointToInsert = QualitometerPoint(
                qualitometerId = station.id,
                start = Some(dtePrel),
                inseeCode = Some(point),
                name = Some(namePoint)

              )
              val pointInserted = qualitometerPointDao.insert(pointToInsert, station.id)
              JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "Point is create", code.get , name)(JobLogUtil)

              if (pointInserted.isDefined ) {
                pointInserted.get.codepoint
              } else None

            }

          // The input code is returned whatever the point step did.
          code
        }
        case _ => {
          // Gestion du point
          // Ajout du code de la station si necessaire

          aqua6boBrimeVelDao.getStation(code.get, jobExecutionId) match {

            case Some(station) => {

              // Logged as a WARNING because the station is new in the local database.
              JobParametersUtil.jobLog(jobExecutionId, JobState.WARNING, "Station created with internal code : " + code.get, code.get, name)(JobLogUtil)

              val qualito = station.toQualitometer(0, jobExecutionId, None, Some(1))

              // Returns the station id as an Option. None skips the point handling, but the code
              // is still returned.
              val resultat = brimeVelController.createOrUpdateQualitometer(qualito, jobExecutionId)

              if (resultat.isDefined) {
                val option = qualitometerPointDao.find(resultat.get,Some(point))

                val pointId = if(option.isDefined) {

                  val exist = option.get.find(p => { if(p.start.isDefined) (p.start.get.isBefore(dtePrel) && (p.end.isEmpty || p.end.get.isAfter(dtePrel))) || p.start.get.isEqual(dtePrel) else true })

                  if( exist.size > 0) {
                    exist.get.codepoint
                  }
                  else {
                    val exist = option.get.find(p => { p.start.get.isAfter(dtePrel)})
                    if( exist.size > 0) {
                      qualitometerPointDao.updateDate(resultat.get,exist.get.typ,Some(dtePrel))
                      exist.get.codepoint
                    }
                    else {
                      // Création du point
                      val pointToInsert = QualitometerPoint(
                        qualitometerId = resultat.get,
                        start = Some(dtePrel),
                        inseeCode = Some(point),
                        name = Some(namePoint)

                      )
                      val pointInserted = qualitometerPointDao.insert(pointToInsert, resultat.get)
                      JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "Point is create", code.get , name)(JobLogUtil)

                      if (pointInserted.isDefined ) {
                        pointInserted.get.codepoint
                      } else None
                    }
                  }

                } else {
                  // Création du point
                  val pointToInsert = QualitometerPoint(
                    qualitometerId = resultat.get,
                    start = Some(dtePrel),
                    inseeCode = Some(point),
                    name = Some(namePoint)

                  )
                  val pointInserted = qualitometerPointDao.insert(pointToInsert, resultat.get)
                  JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "Point is create", code.get , name)(JobLogUtil)

                  if (pointInserted.isDefined ) {
                    pointInserted.get.codepoint
                  } else None

                }
              }

              code
            }
            case _ => {

              // Neither the local database nor aqua6bo knows the code, so a station is built from
              // the file's own data.
              JobParametersUtil.jobLog(jobExecutionId, JobState.WARNING, "No station found for code : " + code.get, code.get , name)(JobLogUtil)

              // networkId is the job execution id, when there is one.
              val qualitometer = QualitometerWithLinks(code =  code,
                name =  Some(nameStation),
                inseeCommune = Some(commune),
                networkId = jobExecutionId.map(_.toInt),
                activity = Some(typeStation)

              )
              // The second element of the returned pair is used as the station id. resultat.get
              // throws if the insert returns None, and that error reaches the caller's per-sample
              // catch.
              val resultat = qualitometerDao.insert(qualitometer)

              val option = qualitometerPointDao.find(resultat.get._2,Some(point))

              val pointId = if(option.isDefined) {
                val exist = option.get.find(p => { if(p.start.isDefined) (p.start.get.isBefore(dtePrel) && (p.end.isEmpty || p.end.get.isAfter(dtePrel))) || p.start.get.isEqual(dtePrel) else true })

                if( exist.size > 0) {
                  exist.get.codepoint
                }
                else {
                  val exist = option.get.find(p => { p.start.get.isAfter(dtePrel)})
                  if( exist.size > 0) {
                    qualitometerPointDao.updateDate(resultat.get._2,exist.get.typ,Some(dtePrel))
                    exist.get.codepoint
                  }
                  else {
                    // Création du point
                    val pointToInsert = QualitometerPoint(
                      qualitometerId = resultat.get._2,
                      start = Some(dtePrel),
                      inseeCode = Some(point),
                      name = Some(namePoint)

                    )
                    val pointInserted = qualitometerPointDao.insert(pointToInsert, resultat.get._2)
                    JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "Point is create", code.get , name)(JobLogUtil)

                    if (pointInserted.isDefined ) {
                      pointInserted.get.codepoint
                    } else None
                  }
                }

              } else {
                // Création du point
                val pointToInsert = QualitometerPoint(
                  qualitometerId = resultat.get._2,
                  start = Some(dtePrel),
                  inseeCode = Some(point),
                  name = Some(namePoint)

                )
                val pointInserted = qualitometerPointDao.insert(pointToInsert, resultat.get._2)
                JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "Point is create", code.get , name)(JobLogUtil)

                if (pointInserted.isDefined ) {
                  pointInserted.get.codepoint
                } else None

              }

              // Creation is logged as a WARNING only after the point step has finished.
              JobParametersUtil.jobLog(jobExecutionId, JobState.WARNING, "Station create for code : " + code.get, code.get , name)(JobLogUtil)

              code
            }
          }
        }
      }
    } else {
      // processPartFile always passes Some, so it never reaches this branch.
      JobParametersUtil.jobLog(jobExecutionId, JobState.ERROR, "Bad Format for file, station is mandatory : ", "", name)(JobLogUtil)
      None
    }
  }

  /**
   * Execute rsde job import file by XML
   *
   * @param message contains the base 64 file content and the campaign id
   */
  def executeImportFichier(message: JsValue): String = {
    // Returns a JSON string: {"error":400} when the message doesn't validate, or {"success":200}
    // once processing returns.
    message.validate[RsdeIntegrationParameter].fold(
      err => {
        logUtil.error("Error validate Json to execute integration :\n" + JsError.toJson(err).toString)
        Json.obj("error" -> 400).toString

      },
      read => {
        // Invalid Base64 throws IllegalArgumentException here, before any temporary file exists.
        val data = Base64.getDecoder.decode(read.fileContent)
        // The decoded bytes go to a new temporary file, because loadXml reads from a file.
        val path = Files.write(Files.createTempFile("tmp_rsde", ".xml"), data)
        val file = new File(path.toUri)

        // finally deletes the temporary file even when parsing or processing throws. The exception
        // then propagates and no success string is returned.
        try {
          val xmlResult = loadXml(file)
          // No job execution id, no purge, full mode off and no defaults, so processPartFile uses
          // all-None defaults. The temporary file's name tags the log entries.
          val stationIntegrationValue = false
          val dataIntegration = true
          val dataFullIntegration = false
          processFile(xmlResult,false, stationIntegrationValue, dataIntegration, dataFullIntegration, None, read.campaignId, None, file.getName)
        } finally {
          Files.delete(path)
        }
        Json.obj("success" -> 200).toString
      }
    )
  }

}
