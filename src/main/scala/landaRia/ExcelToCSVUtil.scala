/*
 * Sends a file to the xls, xlsx or CSV reader according to its extension and returns that reader's
 * rows of cells. It first checks whether the job execution was aborted.
 */
package landaRia

import java.io._
import javax.inject.Inject

import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.JobLogUtil

class ExcelToCSVUtil @Inject() (logUtil : LogUtil, JobLogUtil: JobLogUtil, ReadXls: ReadXls, ReadXlsx: ReadXlsx, ReadCSV: ReadCSV) {

  def readFile(filePath : String, params : ReadFileParams, stationCode: String) (implicit jobExecutionId: Long) : Seq[Seq[FileData]] = {
    JobLogUtil.checkExecutionAbort(jobExecutionId)
    val file = new File(filePath)
    if(file.exists()){
      // The extension test ignores case. "data.XLSX" fails this test because it ends in "x", so it
      // reaches the xlsx branch.
      if (file.getName.toLowerCase().endsWith(".xls")) {
        ReadXls.readXls(file,params, stationCode)(jobExecutionId)
      } else {
        if (file.getName.toLowerCase().endsWith(".xlsx")) {
          ReadXlsx.readXlsx(file,params, stationCode)(jobExecutionId)
        }
        else {
          ReadCSV.readCSV(file, params, stationCode)(jobExecutionId)
        }
      }
    }
    else throw new Exception("File does not exists : " + filePath)
  }
}
