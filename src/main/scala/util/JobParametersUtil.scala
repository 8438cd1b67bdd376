/*
 * Helpers for import jobs: they test which data types a job asked for, write log entries only when
 * an execution id exists, and pick the input files in a directory. getFilesToProcess selects files
 * with a filter pattern, falling back to the extension when no filter is given. It can then drop
 * files whose names the job log already lists as processed, logging each one it skips through the
 * implicit JobLogUtil.
 */
package util

import java.io.File

import constant.IntegrationType
import fr.aquasys.daeau.job.model.{JobParameters, JobState}
import fr.aquasys.utils.JobLogUtil

object JobParametersUtil {

  def hasDataType(parameters : JobParameters, dataType : String) : Boolean = {
    parameters.dataTypes match {
      // Both sides are lowercased, so "DATA" matches "data"; when dataTypes is absent the result
      // is false.
      case Some(dataTypes) => dataTypes.exists(_.toLowerCase.equals(dataType.toLowerCase))
      case _ => false
    }
  }

  /**
   * Does nothing when jobExecutionId is None, so callers with no execution need no check of their
   * own.
   */
  def jobLog(jobExecutionId : Option[Long], state : String, text : String, code : String, name : String)(implicit JobLogUtil: JobLogUtil) = {
    if(jobExecutionId.isDefined)
      JobLogUtil.log(jobExecutionId.get, state, text, code, name)
  }

  /**
   * The tuple order is station, data, full integration, and callers read it by position.
   */
  def hasDataTypes(parameters : JobParameters) : (Boolean, Boolean, Boolean) = {
    (hasDataType(parameters, IntegrationType.STATION_INTEGRATION),
      hasDataType(parameters, IntegrationType.DATA_INTEGRATION),
      hasDataType(parameters, IntegrationType.DATA_FULL_INTEGRATION))
  }

  def getFilesToProcess(dir : String, jobParameters : JobParameters, filter : Option[String],
                        dontProcessFilesInLogs : Option[Boolean], extension : String)(implicit JobLogUtil: JobLogUtil) : Seq[File] = {
    // A manual import skips listing dir and returns a single File with an empty name.
    if(jobParameters.isManualImport.getOrElse(false)) {
      Seq(new File(""))
    } else {
      val filterUsed: String = filter.getOrElse(extension)
      // For "*csv*", searchValue is "CSV" and any name containing it in any case matches. The
      // length check sends a lone "*" to the next branch, where it splits into two empty parts and
      // so matches every file.
      val filteredFiles: Seq[File] = if (filterUsed.startsWith("*") && filterUsed.endsWith("*") && filterUsed.length > 1) {
        val searchValue = filterUsed.drop(1).dropRight(1).toUpperCase
        // A missing or unreadable directory lists as empty
        val testFiles = Option(new File(dir)
                  .listFiles).getOrElse(Array.empty[File])
        testFiles.filter{f => f.getName.toUpperCase.contains(searchValue)}.toSeq
      } else if (filterUsed.contains("*")){
        // For "ABC*.csv", starts is "ABC" and ends is ".csv", and both are matched
        // case-sensitively. The limit -1 keeps the trailing empty part, so "RAI*" gives "RAI" and "".
        val splitted = filterUsed.split("\\*", -1).toSeq
        val starts = if(splitted.nonEmpty) splitted.head else filterUsed
        val ends = if(splitted.length > 1) splitted(1) else ""

        if(new File(dir).isDirectory){
          val testFiles = new File(dir)
            .listFiles
          testFiles
            .filter{ f =>
              if(splitted.length == 1)
                f.getName.equals(filterUsed)
              else
                f.getName.startsWith(starts) && f.getName.endsWith(ends)}.toSeq
        }
        else {
          // In this branch a missing directory is logged and yields the empty-named File. The
          // other branches yield an empty list instead.
          JobLogUtil.log(jobParameters.jobExecutionId, JobState.NOTHING_TO_DO,
            "Le dossier n'existe pas " + dir, "")
          Seq(new File(""))
        }
      } else {
        // With no wildcard, the filter must equal the file name exactly and case-sensitively.
        Option(new File(dir)
          .listFiles).getOrElse(Array.empty[File])
          .filter{_.getName.equals(filterUsed)}.toSeq
      }

      // Each file already recorded as processed is logged first, then removed by name from the
      // result.
      if (dontProcessFilesInLogs.contains(true)){
        val processedFiles: Seq[String] = JobLogUtil.getProcessedFileNames(jobParameters.jobExecutionId)
        filteredFiles.map{ f =>
          if(processedFiles.contains(f.getName)) {
            JobLogUtil.log(jobParameters.jobExecutionId, JobState.NOTHING_TO_DO, "The file has already been processed " + f.getName, "")
          }
        }
        filteredFiles.filter(f => !processedFiles.contains(f.getName))
      } else {
        filteredFiles
      }
    }
  }
}
