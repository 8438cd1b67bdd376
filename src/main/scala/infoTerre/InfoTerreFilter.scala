package infoTerre

import play.api.libs.json.{Format, Json}

/** The boreholes to import: those of departments, of towns (INSEE codes) or with given BSS ids. */
case class InfoTerreFilter(departments: Option[Seq[Int]] = None, cities: Option[Seq[String]] = None, bssCodes: Option[Seq[String]] = None)

object InfoTerreFilter {
  implicit val format: Format[InfoTerreFilter] = Json.format[InfoTerreFilter]
}
