/*
 * Imports station measures from CSV or Excel files named in a job's parameters. For each
 * parameter, ExcelToCSVUtil reads the file under UPLOAD_DIRECTORY plus the job path. Each row with
 * a date in its first cell becomes a GenericData that carries the second cell's value and the
 * parameter's measure type. The measures then go to the QuavoTroDao import that matches the data
 * type. A file that fails is logged and skipped, so the other files still run.
 */
package csvorexcel.controllers

import fr.aquasys.daeau.job.model.JobState.{ERROR, SUCCESS}
import fr.aquasys.daeau.job.model.{GenericData, JobParameters}
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{JobLogUtil, JobUtil}
import javax.inject.{Inject, Singleton}
import landaRia.ExcelToCSVUtil
import play.api.libs.json.{JsError, JsValue, Json}
import quavoTro.anorms.AnormQuavoTroDao.{HYDROMETRY, PIEZOMETRY, PLUVIOMETRY}
import quavoTro.itf.QuavoTroDao

import scala.util.{Failure, Success, Try}

@Singleton
class CSVorExcelController @Inject()(implicit logUtil: LogUtil, JobLogUtil: JobLogUtil,
                                     excelToCSVUtil: ExcelToCSVUtil, quavoTroDao: QuavoTroDao) {

  /**
   * Imports the measures of each file named by the job's parameters. Like the Alvoria import, a
   * manual import that asks for data gets the measures back as JSON instead, and any other run
   * answers an empty String.
   */
  def executeIntegration(message: JsValue): String = {
    message.validate[JobParameters].fold(
      error => {
        logUtil.error(s"Error validate Json to execute CSV or Excel integration :\n${JsError.toJson(error).toString()}")
        ""
      },
      jobParameters => {
        implicit val jobExecutionId: Long = jobParameters.jobExecutionId
        val directory = sys.env.getOrElse("UPLOAD_DIRECTORY", "") + jobParameters.path.getOrElse("")
        // Both flags must be Some(true). In that case nothing is written, and the measures are
        // collected and returned instead.
        val returnsData = jobParameters.isManualImport.contains(true) && jobParameters.returnsData.contains(true)
        val results = JobUtil.getParameters[CSVorExcelParameter](jobParameters, jobExecutionId, JobLogUtil).flatMap { parameter =>
          Try {
            // A row with no first cell, or no date in it, is dropped. A row that has a date but no
            // second cell keeps the date with a value of None.
            val measures = excelToCSVUtil.readFile(directory + parameter.file, parameter.readParams, parameter.stationCode)
              .flatMap(row => row.headOption.flatMap(_.dateValue).map(date =>
                GenericData(date, date, row.lift(1).flatMap(_.value), parameter.measureType)))
            if (returnsData) measures
            else {
              // Any other dataType throws a MatchError, which the Failure case below logs as an
              // error for this file.
              val importMeasures = parameter.dataType match {
                case PIEZOMETRY => quavoTroDao.importPiezometryGeneric _
                case PLUVIOMETRY => quavoTroDao.importPluviometryGeneric _
                case HYDROMETRY => quavoTroDao.importIxtedorGeneric _
              }
              val imported = importMeasures(parameter.stationId.toString, parameter.stationCode, jobParameters.user.getOrElse(""), jobExecutionId, measures, None)
              JobLogUtil.log(jobExecutionId, SUCCESS, s"$imported measures integrated from ${parameter.file}.", parameter.stationCode, parameter.file)
              Seq()
            }
          } match {
            case Success(measures) => measures
            // Interruption is rethrown rather than logged, so a stopped job does not move on to
            // the next file.
            case Failure(interrupted: InterruptedException) => throw interrupted
            case Failure(error) =>
              logUtil.printError(error)
              JobLogUtil.log(jobExecutionId, ERROR, s"Error during the import of ${parameter.file} : ${error.getMessage}", parameter.stationCode, parameter.file)
              Seq()
          }
        }
        if (returnsData) Json.toJson(results).toString() else ""
      })
  }
}
