/*
 * Reads one sheet of an XLSX workbook into rows of FileData, where each cell holds an optional
 * text, date and number value. readXlsx opens the workbook, skips header rows and builds each
 * later row from a fixed number of columns. It uses getCellToString for the text and getCellToDate
 * for the date, and getCellToDate hands its date text to useCorrectFormat for parsing. The
 * workbook is closed once every row has been read.
 */
package landaRia

import java.io.{File, FileInputStream}

import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{DateUtil, JobLogUtil}
import javax.inject.Inject
import org.apache.poi.ss.usermodel.{Cell, CellType, DataFormatter}
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.joda.time.DateTime
import org.joda.time.format.{DateTimeFormat, DateTimeFormatter}

import scala.util.Try

class ReadXlsx @Inject() (logUtil: LogUtil, JobLogUtil: JobLogUtil){
  def readXlsx(f : File, params : ReadFileParams, stationCode : String)(implicit jobExecutionId: Long) : Seq[Seq[FileData]] = {

    val dateFormat = params.dateFormat.getOrElse("dd/MM/YYYY").trim
    val dtf = DateTimeFormat.forPattern(DateUtil.correctDateFormat(dateFormat))
    val nbCols = params.nbCols.getOrElse(30)
    // Row index below which rows are skipped, compared with getRowNum. For example, nbHeaders 2
    // skips rows 0 and 1, and hasHeader false skips none.
    val entete = if(params.hasHeader.getOrElse(true)) params.nbHeaders.getOrElse(1) else 0
    var data : Seq[Seq[FileData]] = Seq()

    val inputStream = new FileInputStream(f)
    // The workbook constructor reads the whole stream, so the stream can be closed right away.
    val workbook = try new XSSFWorkbook (inputStream) finally inputStream.close()
    try {
      // Uses the sheet named in params if one is given, otherwise the first sheet.
      val sheet = if (params.sheet.isDefined) workbook.getSheet(params.sheet.get) else workbook.getSheetAt(0)
      val rowIterator = sheet.iterator()

      while(rowIterator.hasNext){
        val row = rowIterator.next()
        if(row.getRowNum >= entete){
          // Every output row has exactly nbCols entries, and a missing cell becomes an empty
          // FileData().
          var results: Seq[FileData] = for (col <- 0 until nbCols) yield
            if (row.getCell(col) == null) {
              FileData()
            } else {
              val cellToString = getCellToString(row.getCell(col))
              val d = getCellToDate(row.getCell(col), dtf, dateFormat, workbook)
              FileData(
                cellToString,
                if(d.isDefined) d else Try(new DateTime(row.getCell(col).getDateCellValue)).toOption, {
                  val numericValue = Try(row.getCell(col).getNumericCellValue).toOption
                  val stringValue = Try(row.getCell(col).getStringCellValue.trim).toOption
                  // No number for a cell with no numeric value and blank text, or for NaN.
                  if((numericValue.isEmpty && stringValue.contains("")) || numericValue.exists(x => x.isNaN)) None else numericValue
                }

              )
            }
            // Rows are prepended here and reversed below to keep the sheet's order.
            data = results +: data
        }
      }
      data.reverse
    } finally workbook.close()
  }

  def getCellToString(c : Cell) : Option[String] =
    if (c == null) None else
    c.getCellType match {
      case CellType.STRING => Some(c.getStringCellValue.trim)
      // The number is truncated to an Int, so 3.7 gives "3".
      case CellType.NUMERIC => Some(c.getNumericCellValue.toInt.toString)
      case CellType.BLANK => Some("")
      case _ => None
    }

  def getCellToDate(c : Cell, dtf : DateTimeFormatter, dateFormat : String, wb : XSSFWorkbook) : Option[DateTime] =
    if (c == null) None else
    c.getCellType match {
      case CellType.STRING =>
        val stringValue = c.getStringCellValue.trim
        stringValue match {
          case "" => None
          case _ => useCorrectFormat(stringValue, dateFormat, dtf)
        }
      // Restyles the cell with dateFormat so DataFormatter renders it as text in that format, then
      // parses that text. The new style stays on the in-memory workbook, and any failure gives
      // None.
      case CellType.NUMERIC | CellType.FORMULA =>
        Try {
          val cellStyle = wb.createCellStyle()
          val createHelper = wb.getCreationHelper
          cellStyle.setDataFormat(createHelper.createDataFormat().getFormat(dateFormat))
          c.setCellStyle(cellStyle)
          val dataFormatter = new DataFormatter()
          val cellStringValue = dataFormatter.formatCellValue(c).trim
          useCorrectFormat(cellStringValue, dateFormat, dtf)
        }.toOption.flatten
      case _ => None
    }

  def useCorrectFormat(dateToParse : String, dateFormat : String, dtf : DateTimeFormatter) : Option[DateTime]={
    val tryWithDtf = Try{
      // Cuts the input to the pattern's length, so "12/03/2021 10:45" with "dd/MM/yyyy" parses
      // "12/03/2021".
      dtf.parseDateTime(dateToParse.take(Seq(dateFormat.length, dateToParse.length).min))
    }.toOption
    // falls back to the generic parser when the configured format does not match
    if(tryWithDtf.isDefined) tryWithDtf else Try{_root_.util.DateUtil.parseWithDTF(dateToParse)}.toOption
  }
}
