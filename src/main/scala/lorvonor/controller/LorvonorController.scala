/*
 * Imports LORVONOR XML files as a queue job: execute routes the LORVONOR key to
 * executeImportFichier and only logs other keys. That method unzips the upload folder, filters
 * each parameter entry's files with a one-star pattern, parses them with external entities off and
 * optionally checks them against lorvonor.xsd. Files named with "_STQ_" only create or update
 * stations via gestionStation and buildQualitometer. Other files also purge data as asked, build
 * operation and analysis inputs per ResPC block and pass them to
 * brimeVelController.insertBrimeVel. The alreadyPurged buffer is shared across all entries and
 * files of one message. getContributorId creates a contributor and reads its id back.
 */
package lorvonor.controller

import java.io.File
import javax.inject.{Inject, Singleton}
import javax.xml.parsers.SAXParserFactory

import ades.dao.quality.OperationDao
import ades.dao.rpc.StationDao
import ades.model.Contributor
import api.Model
import constant.{IntegrationType, JobState}
import fr.aquasys.daeau.job.model.JobParameters
import fr.aquasys.daeau.quality.domain.QualitometerWithLinks
import fr.aquasys.daeau.quality.itf.{QualitometerDao, QualitometerPointDao}
import fr.aquasys.daeau.quality.model.QualitometerPoint
import fr.aquasys.daeau.referentials.contributor.itf.ContributorsDao
import fr.aquasys.daeau.referentials.contributor.model.ContributorLight
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{JobLogUtil, JobUtil}
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import play.api.libs.json.{JsError, JsValue}
import play.api.libs.ws.WSClient
import lorvonor.model.LorvonorParameters
import brimeVel.controller.BrimeVelController
import brimeVel.dao.Aqua6boBrimeVelDao
import brimeVel.domain.input.{BrimeVelAnalysisInput, BrimeVelOperationInput}
import util.{DateUtil, JobParametersUtil, xsd, ZipUtil}

import scala.collection.mutable.ListBuffer
import scala.util.{Failure, Try}
import scala.xml.{Node, NodeSeq}
import scala.xml.XML

@Singleton
class LorvonorController @Inject()(implicit ws: WSClient, qualitometerDao: QualitometerDao,
                                qualitometerPointDao: QualitometerPointDao,
                                brimeVelController: BrimeVelController, stationDao: StationDao,
                                contributorDao: ContributorsDao, operationDao: OperationDao,
                                aqua6boBrimeVelDao: Aqua6boBrimeVelDao, logUtil: LogUtil,
                                JobLogUtil: JobLogUtil) extends Model {

  /**
   * Parses HeurePrel sample times. The caller trims the text to 19 characters, exactly the length
   * this pattern produces, so fractional seconds or a zone suffix are dropped before parsing.
   */
  private val dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss")
  /**
   * Parses the file-wide DateDebutReference and DateFinReference values that bound a replace
   * purge.
   */
  private val dateFormatterLigth = DateTimeFormat.forPattern("yyyy-MM-dd")

  /**
   * Only the LORVONOR file routing key starts an import; any other key is logged and the message
   * is dropped without writing to the job log.
   */
  override def execute(routingKey: String, message: JsValue): Unit = routingKey match {
    case key if IntegrationEngineRouting.INTEGRATION_FICHIER_LORVONOR == key =>
      executeImportFichier(message)
    case key: String => logUtil.info("Bad routing key => " + key)
  }

  override def getRoutingKey() : String = IntegrationEngineRouting.INTEGRATION_FICHIER_LORVONOR

  /**
   * Records the exception message as an ERROR entry of the job execution, with an empty station
   * code.
   */
  override def handleError(e: Exception, jobExecutionId: Long): Unit = {
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
  }

  def executeImportFichier(message: JsValue): Unit = {

    // Invalid JSON gives no job execution id to log against, so the failure only reaches the
    // application log.
    message.validate[JobParameters].fold(
      errors => {
        logUtil.error("Error validate Json to execute integration :\n" + JsError.toJson(errors).toString())
      },
      jobParameters => {

        val jobExecutionId = jobParameters.jobExecutionId
        // jobParameters.user must be present: get throws when it is missing, and nothing is
        // imported.
        val user = jobParameters.user.get
        // Paths are joined by plain concatenation, so UPLOAD_DIRECTORY, the job path and each
        // entry's directory must carry their own separators; with no UPLOAD_DIRECTORY the path is
        // relative to the working directory.
        val baseDir : String = sys.env.getOrElse("UPLOAD_DIRECTORY", "")
        val directory = baseDir + jobParameters.path.getOrElse("")

        // When unzipFiles returns false, no parameter entry or file is processed.
        if (ZipUtil.unzipFiles(directory)(JobLogUtil, jobExecutionId)) {

          val parameters = JobUtil.getParameters[LorvonorParameters](jobParameters, jobExecutionId, JobLogUtil)

          // Holds the raw, unpadded station codes of ResPC blocks that reached the data step;
          // station files never add to it.
          val alreadyPurged = ListBuffer[String]()

          parameters.foreach(param => {

            val subDir = param.directory.getOrElse("")
            val validation = param.validation.getOrElse(false)
            val rename = param.rename.getOrElse(false)
            // Defaults when an entry leaves a field out: no XSD check, no rename, and the
            // LORVONOR*.xml pattern.
            val filter = param.filter.getOrElse("LORVONOR*.xml")

            // A missing or unreadable folder lists as no file.
            val files = Option(new File(directory + subDir).listFiles()).getOrElse(Array.empty[File])

            logUtil.info(s"nombre de fichier lorvonor à traiter avant le filtre : ${files.length} dans le dossier $directory$subDir")

            // "LORVONOR*.xml" splits into "LORVONOR" and ".xml", matched as prefix and suffix. Without
            // "*" the name must equal the filter. The limit -1 keeps the trailing empty part, so
            // "LORVONOR*" gives "LORVONOR" and "".
            val splitted = filter.split("\\*", -1).toSeq

            val starts: String =
              if (splitted.nonEmpty) splitted.head
              else filter

            // Only the first two parts count: "A*B*C" gives prefix "A" and suffix "B", and the "C"
            // part is ignored.
            val ends: String =
              if (splitted.length > 1) splitted(1)
              else ""

            val filesToProcess = files
              .filter( f => {
                if (splitted.length == 1) f.getName == filter
                else f.getName.startsWith(starts) && f.getName.endsWith(ends)
              })

            JobLogUtil.log(jobExecutionId, JobState.INFO, s"nombre de fichier lorvonor à traiter après le filtre : ${filesToProcess.length} dans le dossier $directory$subDir", "")

            if (filesToProcess.length > 0) {
              filesToProcess.foreach(f => {

                // Anything thrown here and not caught by an inner handler, such as malformed XML
                // or a bad reference date, ends the whole file in the Failure case below; the file
                // is then neither marked processed nor renamed.
                Try {

                  logUtil.info(s"traitement du fichier $f")

                  // parser without external entities or external DTDs
                  val parserFactory = SAXParserFactory.newInstance()
                  parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
                  parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
                  parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
                  val xmlResult = XML.withSAXParser(parserFactory.newSAXParser()).loadFile(f)
                  // xsd.validate returns a status and a message, and only status 200 lets the file
                  // through. With validation off, the pair (200, "") forces processing.
                  val (resultNb : Int, resultString : String) = if (validation) xsd.validate(xmlResult, "lorvonor.xsd", Some(jobExecutionId)) else (200, "")
                  if (resultNb == 200) {
                    // station file
                    if(f.getName.contains("_STQ_")) {
                      logUtil.info(" fichier des stations")
                      val stationNodes: NodeSeq = xmlResult \\ "StationMesure"
                      // A failing station is logged and the next stations of the file still run.
                      stationNodes.foreach((channelNode: Node) => try {
                          // head throws on a StationMesure without CdStationMesureEauxSurface; the
                          // catch below logs it and moves on. Only the text before the first "/"
                          // is kept, so "ABC/1" gives "ABC".
                          val schemeID = channelNode \\ "CdStationMesureEauxSurface"
                          val station = schemeID.head.text
                          val bss = station.split("/").head

                          val stationIntegrationValue = JobParametersUtil.hasDataType(jobParameters, IntegrationType.STATION_INTEGRATION)
                          val dataIntegration = JobParametersUtil.hasDataType(jobParameters, IntegrationType.DATA_INTEGRATION)
                          val dataFullIntegration = JobParametersUtil.hasDataType(jobParameters, IntegrationType.DATA_FULL_INTEGRATION)

                          // Replaces "+", ":" and "-" with "_", left-pads with zeros and keeps the
                          // last 13 characters: "123-45" becomes "123_45", then "0000000123_45". A
                          // longer code loses its leftmost characters.
                          val codeBSS = ("0000000000000" + bss.replace("+", "_")
                            .replace(":", "_").replace("-", "_")).takeRight(13)

                          // The whole StationMesure node goes in, so buildQualitometer reads
                          // station fields as its direct children; the Long job id is narrowed
                          // with toInt.
                          gestionStation(stationIntegrationValue, codeBSS, jobParameters, channelNode, jobParameters.jobExecutionId.toInt) match {
                            case Some(_) => {
                              // In a station file the data flags only add a log line; no
                              // measurements are read here.
                              if (dataIntegration || dataFullIntegration) {
                                JobLogUtil.log(jobExecutionId, JobState.INFO, s"Start integration for station with code : $codeBSS", codeBSS)
                              }
                            }
                            case _ => JobLogUtil.log(jobExecutionId, JobState.WARNING, s"Station not found", codeBSS)
                          }
                      } catch {
                         case e: Exception => {
                            logUtil.error(e.getMessage)
                            JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Station not imported : ${e.getMessage}", "", f.getName)
                         }
                      })
                    } else {

                      // These are read across the whole document, outside the per-block try. "\\"
                      // joins the text of every match, so two reference dates in one file make a
                      // string that fails to parse, and the whole file fails.
                      val dteDebRef = if ((xmlResult \\ "DateDebutReference").text.isEmpty) None else Some(dateFormatterLigth.parseDateTime((xmlResult \\ "DateDebutReference").text))
                      val dteFinRef = if ((xmlResult \\ "DateFinReference").text.isEmpty) None else Some(dateFormatterLigth.parseDateTime((xmlResult \\ "DateFinReference").text))

                      // Each ResPC block carries its own station and samples and is processed on
                      // its own against the database.
                      val resultNodes: NodeSeq = xmlResult \\ "ResPC"

                      // A failing ResPC block is logged and the next blocks of the file still run.
                      resultNodes.foreach( (channelNode : Node) => try {
                        val schemeID = channelNode \\ "CdStationMesureEauxSurface"
                        val station = schemeID.head.text
                        val bss = station.split("/").head

                        // Unlike the station branch, the code is used as found, without padding or
                        // character replacement, for the station lookup and for the purges.
                        val codeBSS = bss

                        val stationIntegrationValue = JobParametersUtil.hasDataType(jobParameters, IntegrationType.STATION_INTEGRATION)
                        // Fixed to true, so every block whose station resolves has its samples
                        // imported, whatever data types the job lists.
                        val dataIntegration = true
                        val dataFullIntegration = JobParametersUtil.hasDataType(jobParameters, IntegrationType.DATA_FULL_INTEGRATION)
                        val dataReplaceIntegration = JobParametersUtil.hasDataType(jobParameters, IntegrationType.DATA_REPLACE_INTEGRATION)
                        // Here the StationMesureEauxSurface elements found under the block are
                        // passed, so station fields are read from their children.
                        gestionStation(stationIntegrationValue, codeBSS, jobParameters, channelNode \\ "StationMesureEauxSurface", jobParameters.jobExecutionId.toInt) match {
                          case Some(id) => {

                            if (dataIntegration || dataFullIntegration) {

                              // DATA_FULL_INTEGRATION removes every stored operation of the
                              // station before insertion.
                              if(dataFullIntegration && !alreadyPurged.contains(bss)) {
                                JobLogUtil.log(jobExecutionId, JobState.INFO, s"Purge all data for qualitometer : $codeBSS", codeBSS)
                                operationDao.purgeAll(bss, id)
                              }

                              // DATA_REPLACE_INTEGRATION purges only between the two reference
                              // dates and needs both. When both purge types are set, both run for
                              // the first block of the station.
                              if (dataReplaceIntegration && !alreadyPurged.contains(bss) && dteDebRef.isDefined && dteFinRef.isDefined) {
                                JobLogUtil.log(jobExecutionId, JobState.INFO, s"Purge all data for qualitometer : $codeBSS between $dteDebRef and $dteFinRef", codeBSS)
                                operationDao.purgeData(bss, id, dteDebRef.get, dteFinRef.get)
                              }

                              // Appended whether or not a purge ran, so only the first block of a
                              // station in the message purges; later blocks add to what it left.
                              alreadyPurged.append(bss)

                              val lastOperation = operationDao.getLastOperation(bss)

                              val beginDate = lastOperation match {
                                case Some(operation) => Some(operation.start)
                                case _ => None
                              }

                              val isOpenDataContext = JobParametersUtil.hasDataType(jobParameters, IntegrationType.OPEN_DATA_INTEGRATION)

                              // Prelevement elements win; PrelevementsPhysicoChimie elements are
                              // used only when the block has no Prelevement at any depth.
                              val samples: NodeSeq = {
                                val varPrelevementsPhysicoChimie = channelNode \\ "PrelevementsPhysicoChimie"
                                val varPrelevement = channelNode \\ "Prelevement"

                                if (varPrelevement.nonEmpty) varPrelevement
                                else varPrelevementsPhysicoChimie
                              }

                              val ops = samples.flatMap(
                                (channelPrelevementNode: Node) => {
                                  // A single Node counts as a sequence of one, so this logs 1 per
                                  // sample.
                                  logUtil.info(s"Integrate ${channelPrelevementNode.length}" + " samples for station " + codeBSS)
                                  try {

                                    val supportXml = (channelPrelevementNode \ "Support" \ "CdSupport").text
                                    // An empty CdSupport falls back to "03", which toInt below
                                    // turns into 3. A non-numeric support fails each analysis and
                                    // then the sample.
                                    val support = supportXml.length match {
                                      case 0 => "03"
                                      case _ => supportXml
                                    }

                                    // A missing or malformed HeurePrel throws here, and the catch
                                    // below drops the whole sample with an ERROR entry naming the
                                    // file.
                                    val opDate = dateFormatter.parseDateTime((channelPrelevementNode \ "HeurePrel").text.take(19))

                                    // The sample producer goes into each analysis's producerCode
                                    // and the operation's producerCode; the Preleveur code is only
                                    // used to look up a contributor below.
                                    val sampleProducerCode = (channelPrelevementNode \ "ProducteurPrelevement" \ "CdIntervenant").text

                                    val samplerCode = (channelPrelevementNode \ "Preleveur" \ "CdIntervenant").text

                                    // Each analysis is parsed on its own. A number format error
                                    // logs a warning and drops only that analysis; an empty method
                                    // code fails toInt and lands here. Any other error, such as an
                                    // unparsable date, also logs a warning and drops it.
                                    val listanalyse = (channelPrelevementNode \ "Analyse").flatMap(monanalyse => {
                                      try {

                                        val parameterCode: String = (monanalyse \ "Parametre" \ "CdParametre").text
                                        val measureDate: String = (monanalyse \ "DateAna").text
                                        val measure: Option[Double] = if ((monanalyse \ "RsAna").text.nonEmpty) Some((monanalyse \ "RsAna").text.toDouble) else None
                                        val remarkCode: Option[Int] = if ((monanalyse \ "RqAna").text.nonEmpty) Some((monanalyse \ "RqAna").text.toInt) else None
                                        val insituCode: Option[Int] = if ((monanalyse \ "InsituAna").text.nonEmpty) Some((monanalyse \ "InsituAna").text.toInt) else None
                                        val qualification :Option[Int] = if ((monanalyse \ "QualAna").text.nonEmpty) Some((monanalyse \ "QualAna").text.toInt) else None
                                        val fractionCode = (monanalyse \ "FractionAnalysee" \ "CdFractionAnalysee").text
                                        val methodCode = (monanalyse \ "Methode" \ "CdMethode").text.toInt
                                        val laboratoryCode = (monanalyse \ "Laboratoire" \ "CdIntervenant").text
                                        val unitCode = (monanalyse \ "Unite" \ "CdUniteReference").text
                                        val producerCode = (monanalyse \ "Producteur" \ "CdIntervenant").text
                                        val statusCode : Option[Int] = if ((monanalyse \ "StatutAna").text.nonEmpty) Some((monanalyse \ "StatutAna").text.toInt) else None
                                        // Optional fields become None when their text is empty,
                                        // while resultComment and laboratoryCode are always Some,
                                        // possibly of an empty string. samplerCode receives the
                                        // analysis's own Producteur code.
                                        val analys = BrimeVelAnalysisInput(
                                          parameterCode = parameterCode,
                                          measureDate = if (measureDate.nonEmpty) {
                                            Some(DateUtil.dateFormater.parseDateTime(measureDate))
                                          } else None,
                                          measure = measure,
                                          fractionCode = if (fractionCode.nonEmpty) Some(fractionCode.toInt) else None,
                                          methodCode = Some(methodCode),
                                          unitCode = if (unitCode != null && unitCode.length > 0) Some(unitCode) else None,
                                          remarkCode = remarkCode,
                                          qualificationCode = qualification,
                                          resultComment = Some((monanalyse \ "ComResultatAna").text),
                                          supportCode = Some(support.toInt),
                                          insituCode = insituCode,
                                          statusCode = statusCode,
                                          laboratoryCode = Some(laboratoryCode),
                                          producerCode = Some(sampleProducerCode),
                                          samplerCode = Some(producerCode),
                                          jobexecutionid = Some(jobExecutionId)
                                        )
                                        Some(analys)

                                      } catch {

                                        // Both cases log a WARNING with the station code and yield
                                        // None, so flatMap keeps only the analyses that parsed.
                                        case e : NumberFormatException => {
                                          JobLogUtil.log(jobExecutionId, JobState.WARNING, s"Result is not a member ${e.getMessage}", codeBSS)
                                          None
                                        }
                                        case e : Throwable => {
                                          JobLogUtil.log(jobExecutionId, JobState.WARNING, s"Analysis not imported : ${e.getMessage}", codeBSS)
                                          None
                                        }

                                      }
                                    })
                                    // The Preleveur code is resolved to a stored contributor, and
                                    // the operation keeps that contributor's id as text; an
                                    // unknown or empty code leaves samplerCode None.
                                    val sampler = if (samplerCode.nonEmpty) contributorDao.get(samplerCode) else None
                                    val ope = BrimeVelOperationInput(
                                      dateOperation = opDate,
                                      supportCode = Some(support.toInt),
                                      producerCode = Some(sampleProducerCode),
                                      samplerCode = if (sampler.isDefined) Some(sampler.get.id.toString) else None,
                                      analysis = Some(listanalyse)
                                    )
                                    Some(ope)
                                  } catch {
                                    case e: Exception => {
                                      logUtil.error(e.getMessage)
                                      JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Sample not imported : ${e.getMessage}", codeBSS, f.getName)
                                      None
                                    }
                                  }
                                }
                              )

                              // An operation whose date equals the start of any stored operation
                              // of the station is skipped. Two operations with the same date in
                              // the file are both kept, since only the database is compared.
                              val datesInDataBase = operationDao.getAllFor(id).map(operation => operation.start)
                              val opsToInsert = ops.filter(op => !datesInDataBase.contains(op.dateOperation))

                              // Counts operations per date: three operations sharing one date and
                              // one on another date give sizes 3 and 1, so max is 3.
                              val dates = opsToInsert.groupBy(t => t.dateOperation)
                              val sizes = dates.map(t => t._2.length)

                              val max =
                                if (sizes.nonEmpty) Some(sizes.max)
                                else None

                              // The station must own at least as many points as operations on its
                              // busiest date. With max 3 and one stored point, two points are
                              // inserted; with no point list at all, three are.
                              max.foreach(m => {
                                val points = qualitometerPointDao.find(id, None)

                                val missingPoints = points match {
                                  case Some(list) => Math.max(0, m - list.length)
                                  case None => m
                                }
                                val newPoints = Seq.range(0, missingPoints).map(_ => {
                                  QualitometerPoint(id, Some(0d))
                                })

                                qualitometerPointDao.insertAll(newPoints, id)
                              })


                              // Re-read after the insert so the new points are included; an empty
                              // list or no list passes None.
                              val pointsIds = qualitometerPointDao.find(id, None) match {
                                case Some(points) if points.isEmpty => None
                                case Some(points) => Some(points.flatMap(p => p.codepoint))
                                case None => None
                              }

                              // ajout les opérations et les analyses
                              brimeVelController.insertBrimeVel(opsToInsert, codeBSS, id, Some(jobExecutionId), false, false, Some(f.getName), pointsIds)

                              // Marks the end of data for this block's station in the job log.
                              JobLogUtil.log(jobExecutionId, JobState.END_DATA, s" records,  samples for station $codeBSS", codeBSS)
                            }

                          }
                          // The station could be neither found nor created, so the block's samples
                          // are skipped.
                          case _ => JobLogUtil.log(jobExecutionId, JobState.WARNING, s"Station not found", codeBSS)
                        }
                      } catch {
                        // A failure anywhere in the block, such as a missing station code or a
                        // failing database call, is logged with the file name, and the next ResPC
                        // block runs.
                        case e: Exception => logUtil.error(e.getMessage)
                          JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Station not imported : ${e.getMessage}", "", f.getName)
                      })

                    }

                    // Reached once the file passed validation, even when some stations, blocks,
                    // samples or analyses failed and were only logged.
                    JobLogUtil.setFileProcessed(f.getName, jobExecutionId)

                    // The new name appends a timestamp and ".DONE", so "LORVONOR_A.xml" no longer
                    // ends with ".xml" and the default filter skips it on later runs. A failed
                    // rename is only a warning.
                    if(rename) {
                      val now = new DateTime()
                      if (!f.renameTo(new File(f.getAbsolutePath + "." + now.toString("yyyyMMddHHmmss") + ".DONE"))) {
                        logUtil.error(s"Error to rename file $f")
                        JobLogUtil.log(jobExecutionId, JobState.WARNING, s"Error to rename file $f", " ")
                      }
                    }
                  } else {
                    // Validation failed: the message from xsd.validate plus the file path is
                    // logged, and the file is not marked processed.
                    logUtil.error(resultString + f)
                    JobLogUtil.log(jobExecutionId, JobState.ERROR, resultString + f, " ")
                  }

                } match {
                  // The stack trace goes to the application log and the job gets a generic error
                  // naming the file; the None values are discarded.
                  case Failure(error) => {
                    logUtil.printError(error)
                    JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Can't read file data, possible corrupted file : ${f.getName}", "")
                    None
                  }
                  case _ => None
                }
              })
            } else None

          })
        }

      }
    )
  }

  /**
   * Resolves a station code to its id. When integration is false, a known station's id is returned
   * as is; when it is true, the station is first updated from the XML, and an update error yields
   * None. An unknown station is created whether or not integration is set.
   */
  private def gestionStation(integration: Boolean = true, code: String, parameters: JobParameters, schemeID: NodeSeq, jobExecutionId: Int): Option[Double] = {
    qualitometerDao.get(code) match {
      case Some(station) => {
        if (integration) {
          try {
            val qualitometer = buildQualitometer(Some(station.id), code, schemeID, jobExecutionId)
            qualitometerDao.update(qualitometer)
            JobLogUtil.log(parameters.jobExecutionId, JobState.INFO, s"Station updated for code : $code", code)
            Some(station.id)
          } catch {
            case error: Throwable => {
              logUtil.printError(error)
              JobLogUtil.log(jobExecutionId, JobState.ERROR, s"ERROR to update station $code", code)
              None
            }
          }
        } else {
          Some(station.id)
        }
      }
      case None => {
        // A station unknown locally is first fetched through aqua6boBrimeVelDao. Only
        // when that yields nothing is it built from the file and inserted.
        val station = aqua6boBrimeVelDao.getStation(code, Some(parameters.jobExecutionId))

        // createOrUpdateQualitometer's result decides the next step: when it returns None, the
        // station is built from the file instead.
        val stationIntegration = station match {
          case Some(stationInput) => {
            // Save station from aqua6bo
            val qualito = stationInput.toQualitometer(0d, Some(parameters.jobExecutionId), None, Some(1d))
            brimeVelController.createOrUpdateQualitometer(qualito, Some(parameters.jobExecutionId))
          }
          case None => None
        }

        if (stationIntegration.isEmpty) {
          try {
            JobLogUtil.log(parameters.jobExecutionId, JobState.WARNING, s"No station found for code : $code", code)
            val qualitometer = buildQualitometer(None, code, schemeID, jobExecutionId)
            val res = qualitometerDao.insert(qualitometer)
            JobLogUtil.log(parameters.jobExecutionId, JobState.INFO, s"Station created for code : $code", code)
            // insert must return a pair whose second value is the new id. A None result makes get
            // throw, which the catch turns into an ERROR entry and None.
            Some(res.get._2)
          } catch {
            case error: Throwable => {
              logUtil.printError(error)
              JobLogUtil.log(jobExecutionId, JobState.ERROR, s"ERROR to create station $code", code)
              None
            }
          }
        } else {
          stationIntegration
        }
      }
    }
  }

  /**
   * Maps direct children of schemeID to a qualitometer. Numeric fields are None when empty and
   * throw on non-numeric text, while label, labelSiteHydro and locationPrecision are always Some,
   * possibly of an empty string. statusId is always "1" and importVersionId the job id. Both calls
   * in gestionStation sit inside try blocks.
   */
  def buildQualitometer(id: Option[Double], code: String, schemeID: NodeSeq, jobExecutionId: Int): QualitometerWithLinks = {
    // When schemeID holds several nodes, "\" joins their texts, which can make dates and numbers
    // fail to parse.
    val creationDate = if ((schemeID \ "DateCreationStationMesureEauxSurface").text.nonEmpty) Some(DateUtil.dateFormater.parseDateTime((schemeID \ "DateCreationStationMesureEauxSurface").text)) else None
    QualitometerWithLinks(
      id = id,
      code = Some(code),
      label = Some((schemeID \ "LbStationMesureEauxSurface").text),
      nature = if ((schemeID \ "NatureStationMesureEauxSurface").text.nonEmpty) Some((schemeID \ "NatureStationMesureEauxSurface").text.toDouble) else None,
      dateOperation = creationDate,
      coordX = if ((schemeID \ "CoordXStationMesureEauxSurface").text.nonEmpty) Some((schemeID \ "CoordXStationMesureEauxSurface").text.toDouble) else None,
      coordY = if ((schemeID \ "CoordYStationMesureEauxSurface").text.nonEmpty) Some((schemeID \ "CoordYStationMesureEauxSurface").text.toDouble) else None,
      altitude = if ((schemeID \ "AltitudePointCaracteritisque").text.nonEmpty) Some((schemeID \ "AltitudePointCaracteritisque").text.toDouble) else None,
      labelSiteHydro = Some((schemeID \ "ComStationMesureEauxSurface").text),
      locationPrecision = Some((schemeID \ "LocPreciseStationMesureEauxSurface").text),
      statusId = Some("1"),
      importVersionId = Some(jobExecutionId)
    )
  }

  /**
   * contributor.siret must be defined: it is read with get before any lookup. The contributor is
   * created first and then read back, and the first match is recorded in contributorBuffer with
   * its norsavo code, or its siret when norsavo is empty.
   */
  def getContributorId(contributor: Contributor
                       , contributorBuffer: ListBuffer[(Double, String)]
                       , jobExecutionId: Option[Long] = None, user: String): Option[Double] = {

    val producersToImport = ContributorLight(None, Some(contributor.siret.get)
      , Some(contributor.name), Some(contributor.norsavo.getOrElse("")), jobExecutionId, Some(user))
    contributorDao.createContributors(Seq(producersToImport), Some(user))

    val producers = {
      if (contributor.siret.isDefined) {
        contributorDao.getContributorWithSiret(contributor.siret.get)
      }
      else if (contributor.norsavo.isDefined) {
        contributorDao.getAllWithNorsavoCode()
      } else {
        Seq()
      }
    }

    // An empty lookup returns None and leaves contributorBuffer unchanged; otherwise only the
    // first contributor returned is used.
    if (producers.nonEmpty) {
      producers.headOption match {
        case Some(prod) => {
          // prod.id must be defined, since get throws otherwise. With norsavo None and siret "S",
          // the entry is (id, "S").
          contributorBuffer += ((prod.id.get, contributor.norsavo.getOrElse(contributor.siret.get)))
          Some(prod.id.get)
        }
        case _ => None
      }
    } else {
      None
    }
  }
}
