/*
 * Writes a piezometer's three measures in three formats: a CSV file, an xlsx workbook built with
 * POI, and an Excel 5.0 workbook assembled byte by byte. Each file is imported through the
 * CSV-or-Excel controller and the stored measures are compared with the source rows. The files go
 * into the csv folder under the upload directory, which run passes as the path. A second test
 * mixes a real file with a missing one to show that the import logs the missing file and keeps
 * going.
 */
import java.io.{ByteArrayInputStream, ByteArrayOutputStream, File, FileOutputStream}
import java.nio.ByteBuffer
import java.nio.ByteOrder.LITTLE_ENDIAN
import java.nio.file.Files

import TestApp._
import csvorexcel.controllers.CSVorExcelController
import org.apache.poi.poifs.filesystem.POIFSFileSystem
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.Json

class CSVorExcelControllerTest {
  private val station = 960001
  private val rows = Seq(("01/02/2020", 12.5), ("02/02/2020", 12.75), ("03/02/2020", 13.25))
  private val directory = new File(sys.env("UPLOAD_DIRECTORY"), "csv")
  // This runs when the test class is constructed, so the folder exists before any test writes into
  // it.
  directory.mkdirs()

  /**
   * Returns the bare name because run already sends csv/ as the path.
   */
  private def write(name: String, bytes: Array[Byte]): String = { Files.write(new File(directory, name).toPath, bytes); name }

  private def xlsx(): Array[Byte] = {
    val workbook = new XSSFWorkbook()
    val sheet = workbook.createSheet("measures")
    sheet.createRow(0).createCell(0).setCellValue("date")
    rows.zipWithIndex.foreach { case ((date, value), i) =>
      val row = sheet.createRow(i + 1)
      row.createCell(0).setCellValue(date)
      row.createCell(1).setCellValue(value)
    }
    val out = new ByteArrayOutputStream()
    workbook.write(out)
    out.toByteArray
  }

  /** An Excel 5.0 (BIFF5) workbook, which POI refuses and jxl reads: a header row, then short rows. */
  private def oldXls(): Array[Byte] = {
    def record(id: Int, body: Array[Byte]): Array[Byte] =
      // Every record is a little-endian id and body length followed by the body. Both are cut to
      // shorts, so a body of 32768 bytes or more would carry a wrong length.
      ByteBuffer.allocate(4 + body.length).order(LITTLE_ENDIAN).putShort(id.toShort).putShort(body.length.toShort).put(body).array()
    def bytes(size: Int)(fill: ByteBuffer => ByteBuffer): Array[Byte] = fill(ByteBuffer.allocate(size).order(LITTLE_ENDIAN)).array()
    def bof(kind: Int) = record(0x809, bytes(8)(_.putShort(0x500.toShort).putShort(kind.toShort)))
    val eof = record(0x0a, Array())
    def label(row: Int, col: Int, text: String) =
      record(0x204, bytes(8 + text.length)(_.putShort(row.toShort).putShort(col.toShort).putShort(0).putShort(text.length.toShort).put(text.getBytes("ISO-8859-1"))))
    def number(row: Int, col: Int, value: Double) = record(0x203, bytes(14)(_.putShort(row.toShort).putShort(col.toShort).putShort(0).putDouble(value)))
    val font = record(0x31, bytes(20)(_.putShort(200).putShort(0).putShort(0x7fff).putShort(400).putShort(0).put(Array[Byte](0, 0, 0, 0, 5)).put("Arial".getBytes)))
    val xf = record(0xe0, new Array[Byte](16))
    // globals is built twice: first with offset 0 only to learn its length, then with that length,
    // so the value written by putInt points at the first byte of the sheet appended after it.
    def globals(sheetOffset: Int) = Array(bof(5), font, xf,
      record(0x85, bytes(11)(_.putInt(sheetOffset).putShort(0).put(4.toByte).put("data".getBytes))), eof).flatten
    val cells = Seq(label(0, 0, "date"), label(0, 1, "value"), label(0, 2, "comment")) ++
      rows.zipWithIndex.flatMap { case ((date, value), i) => Seq(label(i + 1, 0, date), number(i + 1, 1, value)) }
    // The record after bof carries rows.size + 1, here 4 for the header plus three data rows, and
    // 3 for the header's three labels. Data rows fill only columns 0 and 1.
    val sheet = ((bof(0x10) +: record(0x200, bytes(10)(_.putShort(0).putShort((rows.size + 1).toShort).putShort(0).putShort(3))) +: cells) :+ eof).flatten.toArray
    val book = globals(globals(0).length) ++ sheet
    // The BIFF bytes go into an OLE2 container as a document named Book.
    val fs = new POIFSFileSystem()
    fs.createDocument(new ByteArrayInputStream(book), "Book")
    val out = new ByteArrayOutputStream()
    fs.writeFilesystem(out)
    out.toByteArray
  }

  private def run(job: Long, files: Seq[String]): String = instance[CSVorExcelController].executeIntegration(Json.obj(
    "jobExecutionId" -> job, "user" -> "test", "path" -> "csv/",
    "parameters" -> files.map(f => Json.obj("stationId" -> station, "stationCode" -> "CSV1", "file" -> f, "dataType" -> "piezometry",
      "readParams" -> Json.obj("hasHeader" -> true, "commaSeparator" -> true)).toString)))

  private def measures(): List[String] = strings(s"SELECT to_char(date, 'DD/MM/YYYY') || ' ' || valeur FROM mesures_piezometrie WHERE codestation = $station ORDER BY date")

  @Test def importsCsvXlsxAndOldXlsFilesOfAPiezometer(): Unit = {
    val expected = rows.map { case (date, value) => s"$date $value" }.toList
    Seq(write("measures.csv", ("date,value\n" + rows.map { case (d, v) => s"$d,$v" }.mkString("\n")).getBytes),
      write("measures.xlsx", xlsx()), write("measures.xls", oldXls())).foreach { file =>
      // Each format starts from an empty station, so a row left by the previous file cannot make
      // the comparison pass.
      update(s"DELETE FROM mesures_piezometrie WHERE codestation = $station")
      run(961001, Seq(file))
      // The file name is the assertion message, which names the format that failed.
      assertEquals(file, expected, measures())
    }
  }

  @Test def logsAMissingFileAndImportsTheOthers(): Unit = {
    update(s"DELETE FROM mesures_piezometrie WHERE codestation = $station")
    run(961002, Seq(write("other.csv", "date,value\n05/03/2021,7.5".getBytes), "missing.csv"))
    assertEquals(List("05/03/2021 7.5"), measures())
    assertTrue(strings("SELECT value FROM job_logs WHERE job_execution_id = 961002 AND state = 'error'").exists(_.contains("missing.csv")))
  }
}
