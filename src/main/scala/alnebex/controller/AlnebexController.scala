/*
 * Imports laboratory quality XML files into the quality database, either as a queued job or from a
 * single base64-encoded file posted as JSON. A job message reaches executeJobImportFichier through
 * execute, which unzips the upload directory and, for each parameter set, picks the matching XML
 * files. It optionally validates each file against an XSD and hands the parsed document to
 * processFile. processFile walks every Prelevement, resolves or creates its station and sampling
 * point through gestionStation and gestionStationAqua6bo, builds one operation with its analyses
 * and environmental measures, and passes it to the BrimeVel controller for insertion. The mutable
 * listStationPurge spans all files of one job, so a station is purged only once per job.
 */
package alnebex.controller

import java.io.File
import java.nio.file.Files
import java.util.Base64
import javax.inject.{Inject, Singleton}
import javax.xml.parsers.SAXParserFactory

import ades.dao.quality.{AnalysisDao, OperationDao, SampleDao}
import ades.dao.rpc.StationDao
import api.Model
import constant.{IntegrationType, JobState}
import alnebex.model.{AlnebexIntegrationParameter, AlnebexParameters}
import fr.aquasys.daeau.job.model.JobParameters
import fr.aquasys.daeau.quality.domain.QualitometerWithLinks
import fr.aquasys.daeau.quality.itf.{QualitometerDao, QualitometerPointDao, QualitometerPointOperationsEnvDao}
import fr.aquasys.daeau.quality.model.{QualitometerPoint, QualitometerPointOperationsEnv}
import fr.aquasys.daeau.referentials.contributor.itf.ContributorsDao
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting
import fr.aquasys.utils.{JobLogUtil, JobUtil}
import model.ImportQualityDefaultValue
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import play.api.libs.json.{JsError, JsValue, Json}
import play.api.libs.ws.WSClient
import brimeVel.controller.BrimeVelController
import brimeVel.dao.Aqua6boBrimeVelDao
import brimeVel.domain.input.{BrimeVelAnalysisInput, BrimeVelOperationInput}
import util.qualito.ContributorUtil
import util.{DateUtil, JobParametersUtil, xsd}

import scala.util.{Failure, Try}
import scala.xml.{Elem, XML}
import util.ZipUtil

/**
  * Controller for ALNEBEX quality file integration
  */
@Singleton
class AlnebexController @Inject()()(
  implicit ws: WSClient,
  qualitometerDao: QualitometerDao,
  brimeVelController: BrimeVelController,
  stationDao: StationDao,
  contributorDao: ContributorsDao,
  operationDao: OperationDao,
  aqua6boBrimeVelDao : Aqua6boBrimeVelDao,
  qualitometerPointDao: QualitometerPointDao,
  sampleDao: SampleDao,
  analysisDao: AnalysisDao,
  qualitoPointOperationsEnvDao: QualitometerPointOperationsEnvDao,
  logUtil: LogUtil,
  JobLogUtil: JobLogUtil
) extends Model {

  private val dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss")

  /**
   * Codes of the stations whose data were already purged during the current job. processFile
   * matches them case-insensitively and appends to the list after each purge, and
   * executeJobImportFichier empties it when a job starts.
   */
  var listStationPurge: Seq[String] = Seq()

  // XML loader that does not resolve external entities nor load external DTDs
  private def xmlLoader = {
    // Because xmlLoader is a def, every call builds a new factory and parser, so each loaded file
    // gets its own parser.
    val factory = SAXParserFactory.newInstance()
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    XML.withSAXParser(factory.newSAXParser())
  }

  /**
   * Only the ALNEBEX file routing key starts an import. Any other key is logged at info level and
   * the message is dropped without a job log.
   */
  override def execute(routingKey: String, message: JsValue): Unit = {
    routingKey match {
      case IntegrationEngineRouting.INTEGRATION_FICHIER_ALNEBEX => executeJobImportFichier(message)
      case other: String => logUtil.info("Bad routing key => " + other)
    }
  }

  /**
   * When the message does not validate as JobParameters, the JSON errors are logged and nothing
   * else happens, because no job execution id is known to log against.
   */
  def executeJobImportFichier(message: JsValue) {
    message.validate[JobParameters].fold(
      error => {
        logUtil.error("Error validate Json to execute integration :\n" + JsError.toJson(error).toString)
      },
      jobParameters => {
        val jobExecutionId = jobParameters.jobExecutionId
        // Resets the purge list so that a station purged in an earlier job is purged again in this
        // one.
        listStationPurge = Seq()
        val user = jobParameters.user.get
        val baseDir= sys.env.getOrElse("UPLOAD_DIRECTORY", "")
        // The job path is appended to the base directory as is, with no separator inserted, so the
        // path must supply its own.
        val directory = baseDir + jobParameters.path.getOrElse("")

        // Nothing is imported unless unzipFiles reports success. When it returns false, this
        // method adds no log of its own and the job ends.
        if(ZipUtil.unzipFiles(directory)(JobLogUtil, jobExecutionId)) {
        val dataTypes = jobParameters.dataTypes.getOrElse(Seq())
        val stationIntegration = dataTypes.find(dataType => dataType.equals(IntegrationType.STATION_INTEGRATION))

        // Each AlnebexParameters entry drives a separate pass over its own sub-directory, with its
        // own filter, rename, validation, purge, campaign and default values.
        val parameters: Seq[AlnebexParameters] = JobUtil.getParameters[AlnebexParameters](jobParameters, jobExecutionId, JobLogUtil)
        val stationIntegrationValue : Boolean = JobParametersUtil.hasDataType(jobParameters, IntegrationType.STATION_INTEGRATION)
        // dataIntegration is fixed to true, so analyses are always imported whatever data types
        // the job carries. DATA_FULL_INTEGRATION only changes the flag handed on to
        // insertBrimeVel.
        val dataIntegration : Boolean = true
        val dataFullIntegration : Boolean = JobParametersUtil.hasDataType(jobParameters, IntegrationType.DATA_FULL_INTEGRATION)

        // For each file in integration

        parameters.foreach(param => {
          val subDir = param.directory.getOrElse("")
          val rename = param.rename.getOrElse(false)
          val validation = param.validation.getOrElse(false)
          // create=false forbids creating stations in gestionStationAqua6bo; without the flag they are.
          val noCreateStation : Boolean = !param.create.getOrElse(true)
          // When histoPurge is set, processFile deletes all existing operations of each station
          // the first time that station appears in this job.
          val purge: Boolean = param.histoPurge.getOrElse(false)
          val campaignId : Option[Double] = param.campaignId
          val filter: String = param.filter.getOrElse("LABO*.xml")
          val filesToProcess: Seq[File] = JobParametersUtil.getFilesToProcess(directory + subDir, jobParameters, Some(filter), Some(true), "*.xml")(JobLogUtil)
          logUtil.debug("nombre de fichier alnebex à traiter après le filtre : " + filesToProcess.length + " dans le dossier " + directory + subDir)

          // An empty list, because of the filter or because the files are already in the job logs,
          // gives a warning in the job log and the pass moves on to the next parameter set.
          if (filesToProcess.length > 0) {
            filesToProcess.foreach(f => {
              // Each file runs inside its own Try, so a parse error or an exception escaping
              // processFile logs the file as possibly corrupted and the loop goes on to the next
              // file.
              Try {
                logUtil.debug("traitement du fichier " + f)
                JobLogUtil.log(jobExecutionId, JobState.INFO, "Threatment of  file " + f, " ", " ")
                val xmlResult = xmlLoader.loadFile(f)
                // Without validation, the pair (200, "") is used so the file is always processed.
                // With validation, any code other than 200 logs resultString as an error, and the
                // file is neither processed, marked as processed nor renamed.
                val (resultNb, resultString) = if (validation) xsd.validate(xmlResult, "alnebex.xsd", Some(jobExecutionId))(JobLogUtil) else (200, "")

                if (resultNb == 200) {
                  // The default values built from this parameter set fill in producer, sampler,
                  // support, fraction, laboratory, qualification and status wherever the file
                  // leaves them empty.
                  processFile(xmlResult, purge, stationIntegrationValue, dataIntegration, dataFullIntegration, Some(jobExecutionId), campaignId, None, Some(ImportQualityDefaultValue.parseFromALNEBEXParameters(param)), noCreateStation, f.getName)
                  // The file is marked as processed once processFile returns. processFile catches
                  // failures per sample, so a file whose samples partly failed is still marked.
                  JobLogUtil.setFileProcessed(f.getName, jobExecutionId)

                  if (rename) {
                    val now = new org.joda.time.DateTime()
                    // The new name appends a timestamp and ".DONE" to the full path, so LABO1.xml
                    // becomes LABO1.xml.<yyyyMMddHHmmss>.DONE. A failed rename is only a warning,
                    // and the file stays marked as processed.
                    if (!f.renameTo(new java.io.File(f.getAbsolutePath + "." + now.toString("yyyyMMddHHmmss") + ".DONE"))) {
                      logUtil.error("Error to rename file " + f)
                      JobLogUtil.log(jobExecutionId, JobState.WARNING, "Error to rename file " + f, " ")
                    }
                  }
                } else {
                  logUtil.error(resultString + f)
                  JobLogUtil.log(jobExecutionId, JobState.ERROR, resultString, f.getName)
                }
              } match {
                case Failure(error) => {
                  logUtil.printError(error)

                  JobLogUtil.log(jobExecutionId, JobState.ERROR, "Can't read file data, possible corrupted file : "+f.getName, "", f.getName)
                  None
                }
                case _ => None
              }
            })
          } else {
            logUtil.info("No files to process (due to filter or files found on job logs) " + directory + subDir)
            JobParametersUtil.jobLog(Some(jobExecutionId), JobState.WARNING, "No files to process (due to filter or files found on job logs) " + directory + subDir, "", "")(JobLogUtil)
            None
          }
        })

      }
      })
  }


  /**
   * stations set to None imports every sample. Some(list) keeps only the samples whose station
   * code, up to the first "/", is in the list. jobExecutionId is None when called from
   * executeImportFichier, and the job log calls then receive None.
   */
  def processFile(xmlResult: Elem,
                  purge: Boolean,
                  stationIntegrationValue: Boolean,
                  dataIntegration: Boolean,
                  dataFullIntegration: Boolean,
                  jobExecutionId: Option[Long],
                  campaignId: Option[Double],
                  stations: Option[Seq[String]],
                  defaultValueOption: Option[ImportQualityDefaultValue] = None,
                  noCreateStation: Boolean,
                  f: String) {
    // With no defaults supplied, all seven fields start empty before ContributorUtil resolves the
    // contributor defaults.
    val oldDefaultValue  = defaultValueOption.getOrElse(ImportQualityDefaultValue(None, None, None, None, None, None,None))
    val defaultValue = ContributorUtil.getDefaultValue(oldDefaultValue)(logUtil, contributorDao)

    // Each Prelevement is handled independently. Any exception it raises is caught and logged at
    // the bottom, and skips only that sample.
    val noeudatraiter = xmlResult.\\("Demande")
    val listStationPrelevement = xmlResult.\\("StationPrelevement")
    // Pairs the part of each station code before the first "/" with the same part of its label, so
    // "0123/X" labelled "Well/A" gives ("0123", Some("Well")). The list is built from every
    // StationPrelevement in the whole document and duplicates are kept, so the lookup below takes
    // the first pair whose code matches.
    val listStation = listStationPrelevement.foldLeft(Seq[(String, Option[String])]()){(acc, station) =>
      val stationCodeNode = station.\\("CdStationPrelevement")
      val stationLabelNode = station.\\("LbStationPrelevement")
      // The literal "None" stands in when the code is missing or empty, so lookups below never
      // match a real station by accident.
      val bss =  if( stationCodeNode.size > 0 && stationCodeNode.head.text.nonEmpty && stationCodeNode.head.text.split("/").nonEmpty) stationCodeNode.head.text.split("/").head else "None"
      val name = if (stationLabelNode.isEmpty) None else Some(stationLabelNode.head.text.split("/").head)
      acc ++ Seq((bss, name))
    }
    // The \\ operator searches at any depth, so every Prelevement under each Demande is visited,
    // however deeply it is nested.
    for (channelNode <- noeudatraiter) {
      for (channelPrelevementNode <- channelNode.\\("Prelevement")) {
        try {
          val stationCodeNode = channelPrelevementNode.\\("StationPrelevement").\\("CdStationPrelevement")
          val localCodeNode= channelPrelevementNode.\\("LocalPrelevement").\\("CdLocalPrelevement")
          // Takes the text between the first pair of double quotes in the serialized node, which
          // is its first attribute value. For example, `<CdStationPrelevement
          // x="3">A/B</CdStationPrelevement>` splits into three parts, and part 1 is "3". An empty
          // value, or a node with no quote at all, gives "0". A non-numeric value makes the toInt
          // below throw, and the catch at the end of this loop then skips the sample.
          val schemeAgencyID =  if (stationCodeNode.toString().split("\"",10000).size > 1 && stationCodeNode.toString().split("\"",10000)(1).size > 0) stationCodeNode.toString().split("\"",10000)(1)  else "0"
          // Applies the same first-quote rule to the local code node and gives "0" when that node
          // has no quote or the quoted value is empty.
          val schemeAgencyID2 = if (localCodeNode.toString().split("\"",10000).size > 1) if ( localCodeNode.toString().split("\"",10000)(1).size > 0 ) localCodeNode.toString().split("\"",10000)(1) else "0" else "0"

          // The producer is read once from the document's Destinataire, not from the sample, so
          // every sample in a file gets the same producer unless the default is used.
          val producerCode = if((xmlResult.\\("Destinataire").\("CdIntervenant").text.isEmpty)) defaultValue.producer.map(_.toString) else Option(xmlResult.\\("Destinataire").\("CdIntervenant").text)

          // Falls back to the CdPrelevement text, which can itself be empty, so localisation is
          // always Some.
          val localisation = if (channelPrelevementNode.\("LocalExactePrel").text.nonEmpty) Option(channelPrelevementNode.\("LocalExactePrel").text) else Option(channelPrelevementNode.\("CdPrelevement").text)

          // A sample with no CdStationPrelevement makes head throw, and the outer catch logs
          // "Sample not imported" and skips it.
          val station = stationCodeNode.head.text;
          val bss =  station.split("/").head
          // bss2 is the local code up to the first "/", or None when the local code is missing or
          // empty. gestionStation uses it to choose between point and station handling.
          val bss2 = if( localCodeNode.size > 0 && localCodeNode.head.text.nonEmpty && localCodeNode.head.text.split("/").nonEmpty) Some(localCodeNode.head.text.split("/").head) else None
          val myStation = listStation.find(_._1 == bss)
          val name =  if (myStation.size > 0) myStation.head._2 else None
          if (stations.isEmpty || stations.getOrElse(Seq()).contains(bss)) {
            // gestion de la station
           val dtePrel =DateUtil.dateFormater.parseDateTime(channelPrelevementNode.\ ("DatePrel").text)

            val coordX :  Option[String] = Option(channelPrelevementNode.\\("CoordXStationPrelevement").text)
            val coordy :  Option[String] = Option(channelPrelevementNode.\\("CoordYStationPrelevement").text)

            val coordXDouble : Option[Double] =  if (coordX.isDefined &&  coordX.get.length > 0) Some(coordX.get.toDouble)  else None
            val coordyDouble : Option[Double] =  if (coordy.isDefined && coordy.get.length > 0) Some(coordy.get.toDouble)  else None
            // gestionStation returns the code to import under, or None after it has logged why.
            // None ends up in the "Station not found" branch below.
            gestionStation(stationIntegrationValue,  Some(bss) ,bss2 ,jobExecutionId , name, schemeAgencyID.toInt, schemeAgencyID2.toInt, dtePrel,  coordXDouble , coordyDouble, noCreateStation, f) match {
              case Some(codebss) => {
                if (dataIntegration || dataFullIntegration) {
                  // Getting data
                  val goodCodeBss : String = qualitometerDao.get(codebss) match{
                    case Some(station) => station.code
                    case None => qualitometerDao.getInternalReferenceByCode(codebss) match{
                      case Some(station) => station.code
                      case None => codebss
                    }
                  }
                  // The same two lookups give the station id. Without an id nothing is imported
                  // for this sample, and the else branch below logs an error.
                  val stationId : Option[Double] = qualitometerDao.get(codebss) match{
                    case Some(station) => Some(station.id)
                    case None => qualitometerDao.getInternalReferenceByCode(codebss) match{
                      case Some(station) => Some(station.id)
                      case None => JobParametersUtil.jobLog(jobExecutionId, JobState.ERROR, " Station not found for codebss " + codebss, "", f)(JobLogUtil)
                        None
                    }
                  }
                  if(stationId.isDefined) {
                    if (purge) {
                      // The purge runs once per station per job, matched case-insensitively
                      // against the codes already purged, and only then is the code recorded.
                      val station = listStationPurge.find(p => p.equalsIgnoreCase(codebss))
                      if (station.isEmpty) {
                        JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "Purge all data for qualitometer : " + codebss, codebss, f)(JobLogUtil)
                        operationDao.purgeAll(codebss, stationId.get)
                        listStationPurge ++= Seq(codebss)
                      }
                    }
                    val lastDate: Option[DateTime] = operationDao.getLastOperation(codebss).map(x => x.start)
                    logUtil.info("Integrate " + channelPrelevementNode.length + " samples for station " + codebss)
                    try {
                      // Creation d'opération
                      val supportXml = channelPrelevementNode.\("Support").\("CdSupport").text
                      // A one-character support is left-padded, so "3" becomes "03". When the
                      // support is empty and there is no default, the string stays empty, the
                      // toInt below throws, and the outer catch ends this station.
                      val support = supportXml.length match {
                        case 0 => defaultValue.support.map(_.toString).getOrElse(supportXml)
                        case 1 => "0" + supportXml
                        case 2 => supportXml
                        case _ => supportXml
                      }

                      // With a HeurePrel, the date and hour are joined by a space and parsed with
                      // the date-hour formatter. Otherwise only the date is parsed, so the time of
                      // day comes from the date formatter alone.
                      val opDate = if (channelPrelevementNode.\("HeurePrel").text.isEmpty) DateUtil.dateFormater.parseDateTime(channelPrelevementNode.\("DatePrel").text) else DateUtil.lorvonorDatehourFormater.parseDateTime( channelPrelevementNode.\("DatePrel").text + " " + channelPrelevementNode.\("HeurePrel").text)

                      val samplerCode = if (channelPrelevementNode.\("Preleveur").\("CdIntervenant").text.isEmpty) defaultValue.sampler.map(_.toString) else Option(channelPrelevementNode.\("Preleveur").\("CdIntervenant").text)

                      val listMesureEnvironnementale : Seq[QualitometerPointOperationsEnv] =  channelPrelevementNode.\("MesureEnvironnementale").flatMap{mesureEnvironnementale=>
                        val parameterCode = mesureEnvironnementale.\("Parametre").\("CdParametre").text
                        val measureDate =  if( mesureEnvironnementale.\("DateParEnv").text.isEmpty)  None else  Some(DateUtil.dateFormater.parseDateTime(mesureEnvironnementale.\("DateParEnv").text))
                        val codeUnit = mesureEnvironnementale.\("UniteReference").\("CdUniteReference").text
                        Some(QualitometerPointOperationsEnv(stationId.get, None,  None, measureDate, None, None, None, None, None,  Some(parameterCode.toDouble),  Some(codeUnit), None))
                      }

                      // Concatenates the text found under Echantillon with the text found directly
                      // under Prelevement. The result is always Some and may be empty.
                      val DsCommemoratif = Option(channelPrelevementNode.\("Echantillon").\("Commemoratif").\("DsCommemoratif").text + channelPrelevementNode.\("Commemoratif").\("DsCommemoratif").text)
                      val ValCommemoratif = Option(channelPrelevementNode.\("Echantillon").\("Commemoratif").\("ValCommemoratif").text + channelPrelevementNode.\("Commemoratif").\("ValCommemoratif").text)

                      // Each analysis is parsed on its own. A bad number or another error, such as
                      // an unparsable date, logs a warning and drops only that analysis.
                      val listanalyse : Seq[BrimeVelAnalysisInput] = (channelPrelevementNode.\("Echantillon")).flatMap{ myEchantillon =>
                        myEchantillon.\( "Analyse").flatMap{ monanalyse =>

                          try {
                            val parameterCode = monanalyse.\("Parametre").\("CdParametre").text
                            val measureDate =  if( monanalyse.\("DateAna").text.isEmpty)  None else  Some(DateUtil.dateFormater.parseDateTime(monanalyse.\("DateAna").text))
                            val remark =  if(monanalyse.\("RqAna").text.isEmpty) None else Option(monanalyse.\("RqAna").text.toInt)
                            // The result is None when RsAna is "n interprétable" or the remark
                            // code is 0. Otherwise it is the parsed number, or None when RsAna is
                            // not numeric, without raising an error.
                            val measure = if(monanalyse.\("RsAna").text.equalsIgnoreCase("n interprétable")) None else if (remark == Some(0)) None else  Try(monanalyse.\("RsAna").text.toDouble).toOption
                            val fractionCode = if(monanalyse.\("FractionAnalysee").\("CdFractionAnalysee").text.isEmpty) defaultValue.fraction else Option(monanalyse.\("FractionAnalysee").\("CdFractionAnalysee").text.toInt)
                            val methodCode = if(monanalyse.\("Methode").\("CdMethode").text.isEmpty) None else Option(monanalyse.\("Methode").\("CdMethode").text.toInt)
                            // The laboratory is taken from the analysis, then from its
                            // Echantillon, then from the default, in that order.
                            val laboratoryCode = if(monanalyse.\("Laboratoire").\("CdIntervenant").text.isEmpty) {if(myEchantillon.\("Laboratoire").\("CdIntervenant").text.isEmpty) defaultValue.labo.map(_.toString) else Option(myEchantillon.\("Laboratoire").\("CdIntervenant").text)} else  Option(monanalyse.\("Laboratoire").\("CdIntervenant").text)
                            val unitCode = monanalyse.\("UniteReference").\("CdUniteReference").text

                            val paramName= Option(monanalyse.\("Parametre").\("NomParametre").text)
                            val fractionName= Option(monanalyse.\("FractionAnalysee").\("LbFractionAnalysee").text)
                            val methodName = Option(monanalyse.\("Methode").\("NomMethode").text)
                            val unitSymbol =  Option(monanalyse.\("UniteReference").\("SymUniteReference").text)

                            val extractionMethodCode = if(monanalyse.\("MethExtraction").\("CdMethode").text.isEmpty)  None  else Option(monanalyse.\("MethExtraction").\("CdMethode").text.toInt)

                            val extractionMethodName =if(monanalyse.\("MethExtraction").\("NomMethode").text.isEmpty) None else  Option(monanalyse.\("MethExtraction").\("NomMethode").text)

                            val quantificationLimit = if(monanalyse.\("LQAna").text.isEmpty) None else  Option(monanalyse.\("LQAna").text.toDouble)

                            val accreditationCode = if(monanalyse.\("AccreAna").text.isEmpty) None else  Option(monanalyse.\("AccreAna").text.toInt)
                            val location = if(monanalyse.\("InsituAna").text.isEmpty) None else  Option(monanalyse.\("InsituAna").text.toInt)
                            val qualificationCode = if(monanalyse.\("ConformiteAcqAnalyse").text.isEmpty) defaultValue.qualification else  Option(monanalyse.\("ConformiteAcqAnalyse").text.toInt)
                            val statusCode = if(monanalyse.\("StatutResAna").text.isEmpty) defaultValue.status else  Option(monanalyse.\("StatutResAna").text.toInt)
                            // supportCode reads the sample's CdSupport unpadded, so "3" and the
                            // padded "03" used for the operation both give 3.
                            val supportCode = if(channelPrelevementNode.\("Support").\("CdSupport").text.isEmpty) defaultValue.support else  Option(channelPrelevementNode.\("Support").\("CdSupport").text.toInt)
                            // RefEchantillonLabo is searched at any depth in the sample, so all
                            // matches are concatenated into a single reference.
                            val laboratoryRef = if(channelPrelevementNode.\\("RefEchantillonLabo").text.isEmpty) None else  Option(channelPrelevementNode.\\("RefEchantillonLabo").text)

                            val analys = BrimeVelAnalysisInput(parameterCode, measureDate, measure, None, None, supportCode, fractionCode, methodCode, extractionMethodCode, accreditationCode, None, None, if(unitCode != null && unitCode.length > 0) Some(unitCode) else None, unitSymbol, remark, location, None, None, quantificationLimit, None, None, statusCode, None, None, None, None, None, producerCode, None, samplerCode, None, laboratoryCode, None, qualificationCode, None, jobExecutionId, laboratoryRef)

                            Some(analys)
                          } catch{
                            // A non-numeric code field such as RqAna, CdFractionAnalysee or LQAna
                            // gets its own warning text, and only this analysis is dropped.
                            case e : NumberFormatException => {
                              JobParametersUtil.jobLog(jobExecutionId, JobState.WARNING, "NumberFormatException " + e.getMessage, codebss, f)(JobLogUtil)
                              None
                            }
                            case e : Exception => {
                              JobParametersUtil.jobLog(jobExecutionId, JobState.WARNING, "Analysis not imported : " + e.getMessage, codebss, f)(JobLogUtil)
                              None
                            }
                            case _ => None
                          }
                        }
                      }
                      // Because DsCommemoratif is always Some, a non-empty value gives "desc (
                      // value )", so "pH" and "7" give "pH ( 7 )". Otherwise the description alone
                      // is used, and it may be an empty string.
                      val comm = if (ValCommemoratif.isDefined &&  ValCommemoratif.get.length > 0){
                        if (DsCommemoratif.isDefined)
                          Some(DsCommemoratif.get + " ( " + ValCommemoratif.get +" )")
                        else
                          Some(ValCommemoratif.get)
                      }else if(DsCommemoratif.isDefined){ Some(DsCommemoratif.get)}
                      else None
                      logUtil.info("Création d'opération : Localisation "+ localisation)
                      // One operation per sample carries the support, comment, producer, sampler,
                      // campaign, analyses, localisation and environmental measures. The
                      // empty-support case throws at support.toInt here.
                      val ope = BrimeVelOperationInput(opDate, None, None, None, None, None, None, None, Some(support.toInt), None, None, None, None, None, None, None, None, comm, None, None, producerCode, None, samplerCode, None, campaignId, Some(listanalyse), localisation, listMesureEnvironnementale = Some(listMesureEnvironnementale))

                      JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "Begin enreg data",codebss, f)(JobLogUtil)
                      // Any exception escaping insertBrimeVel is only printed, and the END log for
                      // the station is still written below.
                      try {
                          JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "Begin enreg analyse",codebss, f)(JobLogUtil)
                          // insertBrimeVel catches its own insert failures and logs them as ERROR.
                          brimeVelController.insertBrimeVel(Seq(ope), goodCodeBss, stationId.get, jobExecutionId, dataFullIntegration, false)
                      }
                      catch{
                        case e : Exception =>{
                          logUtil.printError(e)
                        }
                      }
                      JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, " END for station " + codebss, codebss, f)(JobLogUtil)
                    } catch {
                      // Any failure while building the operation is logged as an ERROR, and the END
                      // log for the station is still written.
                      case e: Exception => {
                        logUtil.error(e.getMessage)
                        logUtil.printError(e)
                        JobParametersUtil.jobLog(jobExecutionId, JobState.ERROR, "Sample not imported : " + e.getMessage, codebss, f)(JobLogUtil)
                        JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "END for station " + codebss, codebss, f)(JobLogUtil)
                      }
                    }
                  }else{
                    JobParametersUtil.jobLog(jobExecutionId, JobState.ERROR, " Station not found for codebss " + codebss, "", f)(JobLogUtil)
                  }
                }
              }
              case _ => JobParametersUtil.jobLog(jobExecutionId, JobState.ERROR, "Station not found ", "", f)(JobLogUtil)
            }
          }
        } catch {
          case e: Exception =>{
            logUtil.printError(e)
            JobParametersUtil.jobLog(jobExecutionId, JobState.ERROR, "Sample not imported : " + e.getMessage, "", f)(JobLogUtil)
          }
        }
      }
    }
  }

  /**
   * Returns the station code to import under, or None after logging why. code is the station code
   * and code2 is the local point code. When code2 already names a station, it wins outright.
   * Otherwise the agency values, which must be 1 to 5, decide whether existing points are checked,
   * a point is created, or the station is created through gestionStationAqua6bo.
   */
  def gestionStation(integration : Boolean = true,   code: Option[String], code2: Option[String], jobExecutionId: Option[Long], name : Option[String], schemeAgencyID : Int, schemeAgencyID2 : Int, dtePrel : DateTime, coordX : Option[Double], coordY : Option[Double], noCreateStation : Boolean, f: String): Option[String] = {
    if (code2.isDefined) {
      // Si la station existe
      qualitometerDao.get(code2.get) match {
        case Some(station) => {
          Some(station.code)
        }
        case None => {
          if (code.isDefined) {
            // Pour test si les points existes
            if (schemeAgencyID >= 1 && schemeAgencyID <= 5) {
              qualitometerDao.findStation(code.get,code.get) match {
                // Si référentiel utilisé pour la station
                case Some(station) => {
                  if (schemeAgencyID2 >= 1 && schemeAgencyID2 <= 5) {
                    val list_qualito_point = qualitometerPointDao.find(station.id, code2)
                    if (list_qualito_point.isDefined && list_qualito_point.get.size > 0) {
                      // A point matches when it started before the sample and has no end or ends
                      // after it, or started exactly at the sample date. A point with no start
                      // always matches. So a point starting on day 10 with no end matches a sample
                      // on day 12, and one starting on day 15 does not.
                      val exist = list_qualito_point.get.find(point=>{
                        if(point.start.isDefined){
                          point.start.get.isBefore(dtePrel) && (point.end.isEmpty  || point.end.get.isAfter(dtePrel)) || point.start.get.isEqual(dtePrel)
                        }else{
                          true
                        }

                      })
                      if (exist.size > 0) {
                        Some(station.code)
                      } else {
                        // Only the first point found is checked. With no coordinates, or the same
                        // coordinates as the file, its start date moves to the sample date.
                        // Otherwise a new point is inserted at the file's coordinates.
                        if (!list_qualito_point.get.head.x.isDefined && !list_qualito_point.get.head.y.isDefined) {
                          JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "Update start date of point ",code.get, f)(JobLogUtil)
                          qualitometerPointDao.updateDate(station.id, code2, Some(dtePrel))
                        } else {
                          if (list_qualito_point.get.head.x == coordX && list_qualito_point.get.head.y == coordY) {
                            JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "Update start date of point ",code.get, f)(JobLogUtil)
                            qualitometerPointDao.updateDate(station.id, code2, Some(dtePrel))
                          } else {
                            val point = QualitometerPoint(station.id, None, None, None, Some(dtePrel), None, None, coordX, coordY, Some("031"), Some("Eau"))
                            JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "Point is create",code.get, f)(JobLogUtil)
                            qualitometerPointDao.insert(point, station.id)
                          }
                        }
                      }
                    } else {
                      val point = QualitometerPoint(station.id, None, None, None, Some(dtePrel), None, None, coordX, coordY, Some("031"), Some("Eau"))
                      JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "Point is create :",code.get, f)(JobLogUtil)
                      qualitometerPointDao.insert(point, station.id)
                    }
                    // The station code is returned whether a point matched, was updated or was
                    // inserted.
                    Some(station.code)
                  } else {
                    /// creation du point
                    gestionStationAqua6bo(code2, code, jobExecutionId, name, dtePrel, noCreateStation, f)
                  }
                }
                // When the station code is unknown, matching codes go to gestionStationAqua6bo.
                // Different codes return the station code unchanged, without creating anything.
                case None => {
                  // Si referentiel station non connu
                  if(code.get.equalsIgnoreCase(code2.get))
                    gestionStationAqua6bo(code2, code, jobExecutionId, name, dtePrel, noCreateStation, f)
                  else
                    code
                }
              }
            } else {
              // Si referentiel point non connu, la station doit d'abord etre créée
              if(code.get.equalsIgnoreCase(code2.get))
                gestionStationAqua6bo(code2, code, jobExecutionId, name, dtePrel, noCreateStation, f)
              else {
                // With different codes and no usable point agency value, the station must already
                // exist. Otherwise the sample is refused with an error.
                qualitometerDao.findStation(code.get,code.get) match {
                  case Some(station) => code
                  case None => {
                    JobParametersUtil.jobLog(jobExecutionId, JobState.ERROR, "Station and point must be created before : " + code.get, code.get, f)(JobLogUtil)
                    None
                  }
                }
              }
            }
          } else {
            JobParametersUtil.jobLog(jobExecutionId, JobState.ERROR, "Bad Format for file, <CdStationPrelevement> is mandatory : ", "", f)(JobLogUtil)
            None
          }
        }
      }
    } else {
      // Si station et point même code
      if (code.isDefined) {
        // Without a local code, the station is looked up by its own code. A missing station goes
        // to gestionStationAqua6bo with the same code for both arguments.
        qualitometerDao.findStation(code.get,code.get) match {
          case Some(station) => {
            // The station's "031" point is inserted only when it has none yet.
            if (qualitometerPointDao.find(station.id, Some("031")).isEmpty) {
              val point = QualitometerPoint(station.id, None, None, None, Some(dtePrel), None, None, None, None, Some("031"), Some("Eau"))
              JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "Point is create",code.get, f)(JobLogUtil)
              qualitometerPointDao.insert(point, station.id)
            }
            code
          }
          case None => gestionStationAqua6bo(code, code, jobExecutionId, name, dtePrel, noCreateStation, f)
        }
      } else {
        JobParametersUtil.jobLog(jobExecutionId, JobState.ERROR, "Bad Format for file, <CdStationPrelevement> is mandatory : ", "", f)(JobLogUtil)
        None
      }
    }
  }
  /**
   * Looks code2 up through aqua6boBrimeVelDao. With noCreateStation set, both branches log an
   * error and return None. Otherwise a station found there is created or updated in the quality
   * base, and one not found is inserted from the file's code and name. Both paths add a point at
   * the sample date and return code2.
   */
  def gestionStationAqua6bo( code2: Option[String] , code : Option[String] , jobExecutionId: Option[Long], name : Option[String], dtePrel: DateTime, noCreateStation : Boolean, f: String): Option[String] = {
    val station = aqua6boBrimeVelDao.getStation(code2.get, jobExecutionId)
    station match {
      case Some(station) => {
        if (noCreateStation) {
          JobParametersUtil.jobLog(jobExecutionId, JobState.ERROR, "Station not exist for code : " + code2.get, code2.get, f)(JobLogUtil)
          None
        } else {
          JobParametersUtil.jobLog(jobExecutionId, JobState.WARNING, "Station created with internal code : " + code2.get, code2.get, f)(JobLogUtil)
          // The point is inserted only when createOrUpdateQualitometer returns an id, but code2 is
          // returned either way.
          val qualito = station.toQualitometer(0, jobExecutionId, None, Some(1))
          val resultat = brimeVelController.createOrUpdateQualitometer(qualito, jobExecutionId)
          if (resultat.isDefined) {
            val point = QualitometerPoint(resultat.get, None, None, None, Some(dtePrel), None, None, None, None, Some("031"), Some("Eau"))
            JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "Point is create",code2.get, f)(JobLogUtil)
            qualitometerPointDao.insert(point, resultat.get)
          }
          code2
        }
      }
      case None => {
        if (noCreateStation) {
          JobParametersUtil.jobLog(jobExecutionId, JobState.ERROR, "Station not exist for code : " + code2.get, code2.get, f)(JobLogUtil)
          None
        } else {
          JobParametersUtil.jobLog(jobExecutionId, JobState.WARNING, "No station found for code : " + code.get, code.get, f)(JobLogUtil)
          // The new station gets code and name from the file, and the job execution id when there
          // is one.
          val qualitometer = QualitometerWithLinks(None,code,name,None,None,None,None,None,None,None,None,None,None,None,None,None,None,None,None,None,None,None,None,None,None,None,None,None,None,None,None,None,None,None,None,None,None,None,None,None,None,None,None,None,None,None,None,None,None,None,jobExecutionId.map(_.toInt),None,None,None,None,None,None,None,None,None,None,None,None,None,None,None,None,None,None,None,None,None,None)
          // insert must return Some. Its second element is taken as the new station id for the
          // point, and a None makes get throw, which skips the sample in processFile. The station
          // is inserted under code while code2 is returned, and processFile resolves the id from
          // that returned code.
          val resultat = qualitometerDao.insert(qualitometer)
          val point = QualitometerPoint(resultat.get._2, None, None, None, Some(dtePrel), None, None, None, None, Some("031"), Some("Eau"))
          qualitometerPointDao.insert(point, resultat.get._2)
          JobParametersUtil.jobLog(jobExecutionId, JobState.WARNING, "Station create for code : " + code2.get, code2.get, f)(JobLogUtil)
          code2
        }
      }
    }
  }

  override def getRoutingKey(): String = IntegrationEngineRouting.INTEGRATION_FICHIER_ALNEBEX

  /**
   * Writes the exception message as an ERROR entry in the job log, with an empty file name.
   */
  override def handleError(e: Exception, jobExecutionId: Long): Unit = {
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
  }

  /**
   * Imports a single uploaded file synchronously and returns a JSON string: 400 for a body that
   * does not validate, 200 once processFile returns. A bad base64 payload throws before any temp
   * file is created. A parse error escapes after the temp file is deleted, so no success JSON is
   * returned.
   */
  def executeImportFichier(message: JsValue): String = {
    message.validate[AlnebexIntegrationParameter].fold(
      err => {
        logUtil.error("Error validate Json to execute integration :\n" + JsError.toJson(err).toString)
        Json.obj("error" -> 400).toString()
      },
      read => {
        val data = Base64.getDecoder.decode(read.fileContent)
        val path = Files.write(Files.createTempFile("tmp_alnebex", ".xml"), data)
        val file = new File(path.toUri)
        try {
          val xmlResult = xmlLoader.loadFile(file);

          // This path never purges, passes no job id, can create stations, and takes its station
          // filter and campaign from the request.
          val stationIntegrationValue : Boolean = false
          val dataIntegration : Boolean = true
          val dataFullIntegration : Boolean = false
          processFile(xmlResult, false, stationIntegrationValue, dataIntegration, dataFullIntegration, None, read.campaignId, read.stations, noCreateStation = false, f = file.getName)
        } finally {
          // The temp file is removed whether processing returned or threw.
          Files.delete(path)
        }
        Json.obj("success" -> 200).toString()
      })
  }
}
