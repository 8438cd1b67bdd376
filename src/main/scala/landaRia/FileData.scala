/*
 * One parsed cell holding optional text, Joda date and number, with a derived Play JSON format.
 */
package landaRia

import ai.x.play.json.Jsonx
import org.joda.time.DateTime
import play.api.libs.json.Format
import play.api.libs.json.JodaReads._
import play.api.libs.json.JodaWrites._

case class FileData(stringValue : Option[String] = None, dateValue : Option[DateTime] = None, value : Option[Double] = None)

object FileData {
  implicit val format: Format[FileData] = Jsonx.formatCaseClass[FileData]
}
