/*
 * Turns a delimited text file into rows of typed cells for one station and reports progress to the
 * job log. readCSV opens the file, skips the header lines, and splits each line with separateLine
 * using whichever separators the parameters enable. Each cell keeps its trimmed text, plus a date
 * and a number when those parse. Any failure other than interruption is logged and yields no rows.
 */
package landaRia

import java.io.File

import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{DateUtil, FileUtil, JobLogUtil}
import javax.inject.Inject
import org.joda.time.format.DateTimeFormat

import scala.io.BufferedSource
import scala.util.{Failure, Success, Try}

class ReadCSV @Inject()(logUtil: LogUtil, JobLogUtil: JobLogUtil) {
  def readCSV(f: File, params: ReadFileParams, stationCode: String)(implicit jobExecutionId: Long): Seq[Seq[FileData]] = {

    val bufferedSource: BufferedSource = FileUtil.readFileSource(f.getAbsolutePath)
    val dateFormat = params.dateFormat.getOrElse("dd/MM/YYYY").trim
    val dtf  = DateTimeFormat.forPattern(DateUtil.correctDateFormat(dateFormat))

      JobLogUtil.log(jobExecutionId, JobState.START_DATA, s"Begin integration of file: ${f.getName}", stationCode, f.getName)
      // Lines are skipped only when hasHeader is true, nbHeaders of them with a default of 1;
      // otherwise none are skipped.
      val entete = if (params.hasHeader.contains(true)) params.nbHeaders.getOrElse(1) else 0
      JobLogUtil.log(jobExecutionId, JobState.INFO, s"skip $entete  line", stationCode, f.getName)
      val nbcolMax = params.nbCols.getOrElse(30)
      try Try {
          // Rows are prepended while folding and reversed at the end, so the result keeps file
          // order.
          bufferedSource.getLines().drop(entete).foldLeft(Seq.empty[Seq[FileData]])((acc, line) => {
              val csvLine: Array[String] = separateLine(line, params)
              if(csvLine.length > 0) {
                // A cell matching the flag only logs an error; the row is still kept.
                if(csvLine.contains("&ERROR&")) {
                  JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error during file reading : ${
                    f.getName
                  }, error : check error flag found", stationCode, f.getName)
                }
                (0 until nbcolMax).map(col => {
                  Try {
                    val stringValue = csvLine(col)
                    // The date is parsed from a prefix as long as the format, so with dd/MM/yyyy
                    // the value 12/03/2020 10:00 is read as 12/03/2020.
                    FileData(Some(stringValue),
                      Try(dtf.parseDateTime(stringValue.take(dateFormat.length))).toOption,
                      Try(stringValue.toDouble).toOption)
                  }.toOption.getOrElse(FileData())
                }) +: acc
              } else {acc}
          }).reverse
      } match {
              case Success(res) => res
              // Interruption is rethrown rather than logged, and the finally clause still closes
              // the source.
              case Failure(err: InterruptedException) => throw err
              case Failure(err) =>
                JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error during file reading : ${
                  f.getName
                }, error : ${
                  err.getMessage
                }", stationCode, f.getName)
                logUtil.error(s"Error during file reading : ${
                  f.getName
                }, error : ${
                  err.getMessage
                }")
                logUtil.printError(err)
                Seq()
            } finally bufferedSource.close()
  }
  def separateLine(line: String, filters: ReadFileParams): Array[String] = {
    // Separators are applied in a fixed order, each splitting the pieces left by the previous one;
    // the 10000 limit keeps trailing empty fields, so a,b, gives three pieces.
    val split1 = if(filters.commaSeparator.getOrElse(false)) line.split(",", 10000) else Array(line)
    val split2 = if(filters.semicolonSeparator.getOrElse(false)) split1.flatMap(_.split(";", 10000)) else split1
    val split3 = if(filters.tabulationSeparator.getOrElse(false)) split2.flatMap(_.split("	", 10000)) else split2
    val split4 = if(filters.spaceSeparator.getOrElse(false)) split3.flatMap(_.split(" ", 10000)) else split3
    // the custom separator is used as a regex, so a pipe has to be escaped
    val split5 = if(filters.customSeparator.isDefined) split4.flatMap(_.split(filters.customSeparator.get.replace("|","\\|"), 10000)) else split4
    split5.map(_.trim)
  }
}
