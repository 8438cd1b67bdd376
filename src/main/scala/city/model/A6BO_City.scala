package city.model

import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/** A town as the data API gives it: its INSEE code, its name and the coordinates of its centre. */
case class A6BO_City(code: String, name: String, xCoodinates: Double, yCoodinates: Double)

object A6BO_City {
  implicit val format: Format[A6BO_City] = Jsonx.formatCaseClass[A6BO_City]
}
