package landaRia

import java.io.{File, FileInputStream}
import javax.inject.Inject

import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{DateUtil, JobLogUtil}
import jxl._
import org.joda.time.format.DateTimeFormat
import org.joda.time.DateTime

import scala.util.Try

class ReadOldXls @Inject()(logUtil: LogUtil, JobLogUtil: JobLogUtil){

	/**
	  * Method to read old .xls files and get data
	  *
	  * @param f - The file to read
	  * @param params - Parameters about the file
	  * @param stationCode - The file's station code
	  * @param jobExecutionId - The id of the job execution for logging purpose
	  * @return All the lines grouped by columns in the sample file
	  */
	def readOldXls(f: File, params: ReadFileParams, stationCode: String)
				   (implicit jobExecutionId : Long): Seq[Seq[FileData]] = {
		
		// Checked before the file is opened, so an aborted job reads nothing.
		JobLogUtil.checkExecutionAbort(jobExecutionId)
		
		var workbook: Workbook = null
		try {
			val inputStream = new FileInputStream(f)
			
			// Parameters
			val dateFormat = params.dateFormat.getOrElse("dd/MM/YYYY").trim
			// Rows skipped at the top of the sheet; with no header, reading starts at row 0.
			val entete = if (params.hasHeader.getOrElse(true)) params.nbHeaders.getOrElse(1) else 0
			val nbCols = params.nbCols.getOrElse(30)
			
			workbook = try Workbook.getWorkbook(inputStream) finally inputStream.close()
			val dtf = DateTimeFormat.forPattern(DateUtil.correctDateFormat(dateFormat))
			val excludedValue = params.excludedValue.map(e => e.replace(",",".").trim)
			
			val sheet = if(params.sheet.isDefined) workbook.getSheet(params.sheet.get) else workbook.getSheet(0)
			
			// Read
			val fileData: Seq[Seq[FileData]] =
				for (i <- entete until sheet.getRows) yield {
					val row = sheet.getRow(i)
					// Every row yields exactly nbCols entries, so column positions line up across
					// rows. A row stops at its last filled cell, so the cells past it are empty.
					for (col <- 0 until nbCols) yield {
					
						val cellEncours = if (col < row.length) row(col) else new jxl.biff.EmptyCell(col, i)
						if (cellEncours.getType != CellType.EMPTY) {
							val stringValue = cellEncours.getContents
							if ((excludedValue.isEmpty || !excludedValue.contains(stringValue)) && stringValue != "NAN") {
								FileData(
									Some(stringValue),
									Try(new DateTime(cellEncours.asInstanceOf[DateCell].getDate)).toOption.
										orElse(Try(dtf.parseDateTime(stringValue.take(dateFormat.length))).toOption),
									Try(cellEncours.asInstanceOf[NumberCell].getValue).toOption.
									orElse(Try(stringValue.replace(",",".").toDouble).toOption)
								)
							}
							else {
								// Excluded and "NAN" cells stay as empty entries to keep columns
								// aligned.
								FileData()
							}
						} else FileData()
					}
				}
			fileData
		} catch {
			// Any failure is logged and turns into an empty result, the same as a sheet with no
			// rows.
			case e: Exception =>
				JobLogUtil.log(jobExecutionId, JobState.ERROR,
					"Error   " + e + " : " + e.getMessage,
					stationCode, f.getName)
				logUtil.printError(e)
				Seq()
		} finally {
			if (workbook != null) workbook.close()
		}
	}
}
