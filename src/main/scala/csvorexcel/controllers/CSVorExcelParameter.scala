package csvorexcel.controllers

import landaRia.ReadFileParams
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/**
 * One file to import for a station: its name under UPLOAD_DIRECTORY and the job's path, how to read
 * it, and the measures it holds: the data type (piezometry, pluviometry or hydrometry, as in
 * AnormQuavoTroDao) and the measure type stored with each measure. The first column of a row is
 * the date and the second the value.
 */
case class CSVorExcelParameter(stationId: Int, stationCode: String, file: String, dataType: String,
                               measureType: Int = -1, readParams: ReadFileParams = ReadFileParams())

object CSVorExcelParameter {
  implicit val format: Format[CSVorExcelParameter] = Jsonx.formatCaseClassUseDefaults[CSVorExcelParameter]
}
