package landaRia

import java.io.{File, FileInputStream}

import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{JobLogUtil, DateUtil}
import org.apache.poi.hssf.OldExcelFormatException
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.ss.usermodel.{Row, CellType, Cell, DataFormatter}
import org.joda.time.DateTime
import org.joda.time.format.{DateTimeFormatter, DateTimeFormat}
import javax.inject.Inject

import scala.util.Try

/**
  * Read data in xls files
 *
  * @param logUtil Technical logger
  * @param JobLogUtil Business logger
  */
class ReadXls @Inject()(logUtil: LogUtil, JobLogUtil: JobLogUtil, ReadOldXls: ReadOldXls) {

  /**
    * Read xls file and transform data into a sequence of sequence of FileData
    * @param f File to read
    * @param params specification for file reading
    * @param stationCode code of station from which we read the data
    * @param jobExecutionId id of the current job
    * @return the data read in the file
    */
  def readXls(f: File, params: ReadFileParams, stationCode: String)
             (implicit jobExecutionId: Long): Seq[Seq[FileData]] = {
    try {
      val dateFormat = params.dateFormat.getOrElse("dd/MM/YYYY").trim
      val dtf: DateTimeFormatter = DateTimeFormat.forPattern(
        DateUtil.correctDateFormat(dateFormat))
      val nbCols = params.nbCols.getOrElse(30)

      val inputStream = new FileInputStream(f)
      val workbook = new HSSFWorkbook(inputStream)

      var data = Seq[Seq[FileData]]()
      // Without hasHeader one header row is assumed; with hasHeader false nothing is skipped.
      val entete = if (params.hasHeader.getOrElse(true)) params.nbHeaders.getOrElse(1) else 0
      JobLogUtil.log(jobExecutionId, JobState.INFO, s"skip $entete  line ", stationCode, f.getName)
      var parsingErrorFound = false
      // Parcourir les lignes et les cellules

      val sheet =  if (params.sheet.isDefined) workbook.getSheet(params.sheet.get)
      else workbook.getSheetAt(0)

      val rowIterator  = sheet.iterator()
      while ( { rowIterator.hasNext }) {
        val row: Row = rowIterator.next()
        // Row numbers are zero-based, so with the default single header only row 0 is skipped. The
        // iterator yields only rows that exist in the sheet, so absent rows add no entry.
        if (row.getRowNum >= entete) {
          data = {
            // Every kept row yields exactly nbCols entries; missing cells become an empty FileData
            // so column positions stay aligned.
            for (col <- 0 until nbCols) yield {
              if (row.getCell(col) == null) {
                FileData()
              } else {
                try {
                  FileData(getCellToString(row.getCell(col)), {
                    val d = getCellToDate(row.getCell(col), dtf, dateFormat, workbook)
                    // When string or format parsing gives no date, the cell's native date value is
                    // used instead.
                    if (d.isDefined) d else Try(new DateTime(row.getCell(col).getDateCellValue)).toOption // manage real date
                  }, {
                    val numericValue = Try(row.getCell(col).getNumericCellValue).toOption

                    // A blank string cell or a NaN number gives no numeric value rather than a
                    // failure or NaN.
                    if ((numericValue.isEmpty && Try(row.getCell(col).getStringCellValue.trim).toOption.contains("")) ||
                      numericValue.exists(_.isNaN)) None
                    else numericValue
                  })
                } catch {
                  case e: Exception =>
                    // We accept this error
                    if (e != null && e.getMessage != null && e.getMessage.contains("Illegal instant due to time zone offset transition")) {
                      FileData()
                    }
                    else {
                      // Only the first parsing error in a file is logged; later failing cells
                      // still become an empty FileData.
                      if (e != null && e.getMessage != null && !parsingErrorFound) {
                        JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error parsing value data in file " + f.getName + " at the line " + row.getRowNum + " , error : " + e.getMessage, stationCode, f.getName)
                        parsingErrorFound = true
                      }
                      FileData()
                    }

                }
              }
            }
          }  +: data
        }
      }
      // Rows are prepended while reading, so this reverse puts them back in sheet order.
      data.reverse
    } catch {
      case e: OldExcelFormatException =>
        JobLogUtil.log(jobExecutionId, JobState.WARNING, "Old Excel File" + f.getName + e.getMessage, "", f.getName)
        ReadOldXls.readOldXls(f, params, stationCode)(jobExecutionId)
      case e: Exception =>
        // Fall back to the old reader for these errors
        if (e.getMessage != null && (e.getMessage.contains("Extern sheet is part of LinkTable") ||
              e.getMessage.contains("Your file appears not to be a valid OLE2 document"))) {
          JobLogUtil.log(jobExecutionId, JobState.WARNING, "Old Excel File" + f.getName + e.getMessage, "", f.getName)
          ReadOldXls.readOldXls(f, params, stationCode)(jobExecutionId)
        } else {
          logUtil.error("Error during file reading : " + f + ", error : " + e.getMessage)
          JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during file reading : " + f.getName + ", error : " + e.getMessage, stationCode, f.getName)
          // Any other failure is logged and the file yields no rows instead of propagating.
          Seq()
        }
    }
  }

  /**
    * Transform cell into string
    * @param c cell to transform
    * @return Data get from cell as a string
    */
  def getCellToString(c: Cell): Option[String] = {
    if (c == null)
      None
    else {
      c.getCellType() match {
        case CellType.STRING => Some(c.getStringCellValue.trim)
        // Decimals are truncated: 12.7 becomes "12", and values beyond Int range saturate at
        // Int.MaxValue or Int.MinValue.
        case CellType.NUMERIC => Some(c.getNumericCellValue.toInt.toString)
        case CellType.BLANK => Some("")
        case _ => None
      }
    }
  }

  /**
    * Transform cell into date
    * @param c cell to transform
    * @param dtf date formatter to transform string into date
    * @param dateFormat format of date
    * @param wb excel workbook
    * @return Data get from cell as a date
    */
  def getCellToDate(c: Cell, dtf: DateTimeFormatter, dateFormat : String, wb : HSSFWorkbook): Option[DateTime] = {
    if (c == null)
      None
    else {
      val cellType = c.getCellType

      if (cellType == CellType.STRING) {
        val stringValue = c.getStringCellValue.trim
        stringValue match {
          case "" =>
            None
          case _ =>
            useCorrectFormat(stringValue, dateFormat, dtf)
        }
      }  else if (cellType == CellType.NUMERIC || cellType == CellType.FORMULA) {
        Try {
          // A new style is created on each call and set on the cell, so the formatter renders the
          // number with dateFormat.
          val cellStyle = wb.createCellStyle
          val createHelper = wb.getCreationHelper
          cellStyle.setDataFormat(createHelper.createDataFormat.getFormat(dateFormat))
          c.setCellStyle(cellStyle)
          val dataFormatter = new DataFormatter
          val cellStringValue: String = dataFormatter.formatCellValue(c).trim
          useCorrectFormat(cellStringValue, dateFormat, dtf)
        }.toOption.flatten
      } else None
    }
  }

  /**
    * Parse a date with the expected formatter, then with the common formats
    * @param dateToParse string to parse as date
    * @param dateFormat expected format
    * @param dtf expected formatter
    * @return the parsed date, if any
    */
  def useCorrectFormat(dateToParse : String, dateFormat : String, dtf: DateTimeFormatter) : Option[DateTime] = {
    // Input is cut to the pattern length: "25/12/2020 10:30" with "dd/MM/YYYY" (10 chars) parses
    // "25/12/2020".
    val tryWithDtf = Try(dtf.parseDateTime(dateToParse.take(Seq(dateFormat.length, dateToParse.length).min))).toOption

    if (tryWithDtf.isDefined) {
      tryWithDtf
    } else {
      Try(_root_.util.DateUtil.parseWithDTF(dateToParse)).toOption
    }
  }
}
