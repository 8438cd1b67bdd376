package city.model

import play.api.libs.json.{Json, Reads}

/** A town as the data API gives it: its INSEE code, its name and the coordinates of its centre. */
case class A6BO_City(code: String, name: String, xCoodinates: Double, yCoodinates: Double)

object A6BO_City {
  implicit val reads: Reads[A6BO_City] = Json.reads[A6BO_City]
}
